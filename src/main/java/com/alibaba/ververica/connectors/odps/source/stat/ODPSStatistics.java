/*
 * Immutable figures for the input, handed to Flink as BaseStatistics; the modification time is
 * kept alongside and exposed through its own getter.
 */
package com.alibaba.ververica.connectors.odps.source.stat;

import org.apache.flink.api.common.io.statistics.BaseStatistics;

/** Size and record count of the read data, valid while it is not modified after dataLastModTime. */
public class ODPSStatistics implements BaseStatistics {

    private final long totalInputSize;
    private final long numberOfRecords;
    private final long dataLastModTime;

    public ODPSStatistics(long totalInputSize, long numberOfRecords, long dataLastModTime) {
        this.totalInputSize = totalInputSize;
        this.numberOfRecords = numberOfRecords;
        this.dataLastModTime = dataLastModTime;
    }

    public long getDataLastModTime() {
        return dataLastModTime;
    }

    @Override
    public long getTotalInputSize() {
        return totalInputSize;
    }

    @Override
    public long getNumberOfRecords() {
        return numberOfRecords;
    }

    @Override
    public float getAverageRecordWidth() {
        // No records gives the unknown marker instead of dividing by zero; 1000 bytes over 8
        // records gives 125.0.
        return numberOfRecords == 0 ? AVG_RECORD_BYTES_UNKNOWN : (float) totalInputSize / numberOfRecords;
    }
}
