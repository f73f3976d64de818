package org.apache.flink.odps.sink.table;

import com.aliyun.odps.Odps;
import com.aliyun.odps.table.environment.EnvironmentSettings;

import org.apache.flink.configuration.Configuration;

/** Helpers of the table read/write API. */
public final class TableUtils {
    private TableUtils() {
    }

    /** Settings of the table API over the client (the stand-in's client also serves the tunnel). */
    public static EnvironmentSettings getEnvironmentSettings(Odps odps, String tunnelEndpoint, Configuration conf) {
        return EnvironmentSettings.of(odps);
    }
}
