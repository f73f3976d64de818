/*
 * Serves join keys that form a primary key, where each key matches at most one dimension row.
 * hasPrimaryKey returns true, so the reload runner puts a single row per key. collectRows emits
 * that one row for each matching input row.
 */
package com.alibaba.ververica.connectors.odps.dim;

import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.util.List;

import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

/**
 * When the join key is primary key, using {@link One2OneOdpsRowFetcher} to collectRows.
 */
public class One2OneOdpsRowFetcher extends ODPSCachedRowFetcherBase<RowData> {

    public One2OneOdpsRowFetcher(
            String sqlTableName,
            OdpsConf odpsConf,
            String tableName,
            RowType rowType,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            String[] lookupKeys,
            boolean isPartitionedTable,
            CacheConfig cacheConfig,
            List<String> specificPartitions,
            KeyGroupPruner<RowData> cachePartitioner,
            Long maxRowCount,
            long maxCountPerReader,
            int maxLoadRetries,
            OdpsCompressOption compressOption) {
        // Passes every argument to the base class unchanged; the cached value type is a single
        // RowData.
        super(
                sqlTableName,
                odpsConf,
                tableName,
                rowType,
                selectedColumns,
                columnDataConverters,
                lookupKeys,
                isPartitionedTable,
                cacheConfig,
                specificPartitions,
                cachePartitioner,
                maxRowCount,
                maxCountPerReader,
                maxLoadRetries,
                compressOption
        );
    }

    @Override
    public void collectRows(Collector<RowData> collector, RowData cachedValue) {
        // Emits the cached row itself, with no copy made here.
        collector.collect(cachedValue);
    }

    @Override
    public boolean hasPrimaryKey() {
        return true;
    }
}
