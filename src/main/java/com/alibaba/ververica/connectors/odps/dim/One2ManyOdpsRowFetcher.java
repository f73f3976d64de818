/*
 * Serves join keys that are not a primary key, where one key can match several dimension rows.
 * hasPrimaryKey returns false, so the reload runner appends each row to a list under its key.
 * collectRows then emits every row of that list.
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
 * When the join key is not Primary key, using {@link One2ManyOdpsRowFetcher} to collectRows.
 */
public class One2ManyOdpsRowFetcher extends ODPSCachedRowFetcherBase<List<RowData>> {

    public One2ManyOdpsRowFetcher(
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
        // Passes every argument to the base class unchanged; the cached value type is List of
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
    public void collectRows(Collector<RowData> collector, List<RowData> cachedValue) {
        // Emits the rows in the order they were appended during the reload; a list that is present
        // is emitted in full.
        for (RowData row : cachedValue) {
            collector.collect(row);
        }
    }

    @Override
    public boolean hasPrimaryKey() {
        return false;
    }
}
