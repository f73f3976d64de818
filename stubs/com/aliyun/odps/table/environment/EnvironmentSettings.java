// Stand-in for the ODPS SDK (folder-backed fake, see stubs/): settings of the table read/write API.
package com.aliyun.odps.table.environment;

import com.aliyun.odps.Odps;

public class EnvironmentSettings {
    private final Odps odps;

    private EnvironmentSettings(Odps odps) {
        this.odps = odps;
    }

    public static EnvironmentSettings of(Odps odps) {
        return new EnvironmentSettings(odps);
    }

    public Odps getOdps() {
        return odps;
    }
}
