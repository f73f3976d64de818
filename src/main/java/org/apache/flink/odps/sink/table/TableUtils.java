package org.apache.flink.odps.sink.table;

import com.aliyun.odps.Odps;
import com.aliyun.odps.table.environment.EnvironmentSettings;

import org.apache.flink.configuration.Configuration;

/** Helpers of the table read/write API. */
public final class TableUtils {
    private TableUtils() {
    }

    /** Settings of the table API for the client and tunnel endpoint (null means the client's). */
    public static EnvironmentSettings getEnvironmentSettings(Odps odps, String tunnelEndpoint, Configuration conf) {
        return EnvironmentSettings.of(odps, tunnelEndpoint);
    }
}
