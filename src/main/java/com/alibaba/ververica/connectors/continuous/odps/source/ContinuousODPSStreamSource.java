/*
 * Legacy SourceFunction reader for partitioned ODPS tables. The constructor passes the connection,
 * column mapping and retry settings to BaseODPSStreamSource and keeps the compression, start
 * partition and subscribe interval that only this subclass needs. createReader combines the
 * inherited tunnel and fields with these three values to build a ContinuousODPSStreamRecordReader
 * typed with a Tuple3 of String array, String and Long.
 */
package com.alibaba.ververica.connectors.continuous.odps.source;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.BaseODPSStreamSource;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.io.IOException;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;

/**
 * Continuous ODPS stream source that keeps reading newly subscribed partitions starting from a
 * given partition.
 */
public class ContinuousODPSStreamSource extends BaseODPSStreamSource {
    /**
     * Passed to each reader; the base class does not receive it.
     */
    private final OdpsCompressOption compressOption;
    /**
     * Seconds between subscription checks, handed to the record reader unchanged, with no
     * conversion to milliseconds on this path.
     */
    private final int subscribeIntervalSec;
    /**
     * Partition the reader starts from; the table source has already rejected null or empty
     * values.
     */
    private final String startPartition;

    public ContinuousODPSStreamSource(
            OdpsConf odpsConf,
            String tableName,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            TypeInformation<RowData> rowType,
            OdpsCompressOption compressOption,
            long sleepTimeMs,
            long retryTimes,
            String startPartition,
            int subscribeIntervalSec) {
        super(
                odpsConf,
                tableName,
                selectedColumns,
                columnDataConverters,
                rowType,
                sleepTimeMs,
                retryTimes);
        this.compressOption = compressOption;
        this.startPartition = startPartition;
        this.subscribeIntervalSec = subscribeIntervalSec;
    }

    @Override
    public RecordReader<RowData, Tuple3<String[], String, Long>> createReader(Configuration config)
            throws IOException {
        // Each call builds a new reader from the inherited tunnel and settings plus this
        // subclass's compression, subscribe interval and start partition.
        return new ContinuousODPSStreamRecordReader(
                tunnel,
                odpsConf,
                tableName,
                selectedColumns,
                columnDataConverters,
                compressOption,
                sleepTimeMs,
                retryTimes,
                subscribeIntervalSec,
                startPartition);
    }
}
