// Stand-in for the ODPS SDK (folder-backed fake, see stubs/): settings of the table read/write API.
package com.aliyun.odps.table.environment;

import com.aliyun.odps.Odps;

public class EnvironmentSettings {
    private final Odps odps;
    private final String tunnelEndpoint;

    private EnvironmentSettings(Odps odps, String tunnelEndpoint) {
        this.odps = odps;
        this.tunnelEndpoint = tunnelEndpoint;
    }

    public static EnvironmentSettings of(Odps odps, String tunnelEndpoint) {
        return new EnvironmentSettings(odps, tunnelEndpoint);
    }

    public Odps getOdps() {
        return odps;
    }

    public String getTunnelEndpoint() {
        return tunnelEndpoint;
    }
}
