/*
 * Loads an ODPS table, or its matched partitions, into an in-memory cache and answers
 * dimension-join lookups from that cache. The constructor registers a ReloadCacheRunner with the
 * parent, together with a reload config built from the cache strategy. The runner opens tunnel
 * download sessions, converts each record to a row, keys it with prepareCacheKey and puts or
 * appends it into allCacheHandler between initialize and switchCache. Failures are retried with
 * backoff or recorded with setException. flatMap waits until the cache reports loaded, reads the
 * value under the read lock and passes it to the subclass's collectRows, whose hasPrimaryKey also
 * chooses between put and append.
 */
package com.alibaba.ververica.connectors.odps.dim;

import com.alibaba.ververica.connectors.common.dim.DimJoinFetcher;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.util.DateUtil;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.FlinkRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of cached ODPS row fetcher.
 *
 * <p>ODPS dimension table fetcher, will cache full dimension table data in memory which key-on is corresponding value.
 * Cache will be reloaded periodically.
 *
 * @param <V> value in allCacheHandler.
 */
public abstract class ODPSCachedRowFetcherBase<V>
        extends DimJoinFetcher<V>
        implements FlatMapFunction<RowData, RowData>, ResultTypeQueryable<RowData> {

    protected static final Logger LOG = LoggerFactory.getLogger(ODPSCachedRowFetcherBase.class);

    private final String sqlTableName;
    private final OdpsConf odpsConf;
    private final String tableName;
    private final RowType rowType;
    private final ODPSColumn[] selectedColumns;
    private final OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    protected final int numFields;
    private final boolean isPartitionedTable;
    /**
     * The initial 10 is always replaced by the constructor argument; it caps how many failed
     * reloads are retried before the runner gives up.
     */
    private int maxLoadRetries = 10;
    private List<String> specificPartitions;
    /**
     * Upper bound on the summed record count of all download sessions of one reload; a larger
     * count raises a connector error before any row is read.
     */
    private Long maxRowCount;
    /**
     * Largest slice one RecordReader reads; for example, 2500 records with a value of 1000 are
     * read as slices of 1000, 1000 and 500.
     */
    private final long maxCountPerReader;

    private final OdpsCompressOption compressOption;

    /**
     * Base pause of 10 s between retries, multiplied by a RETRY_BACKOFF factor in
     * getSleepInterval.
     */
    private static final long PAUSE_TIME = 10000L;
    /**
     * Factors are taken cyclically by attempt number, so waits run 10 s, 20 s, … 60 s, then 10 s
     * again.
     */
    private static final int[] RETRY_BACKOFF = {1, 2, 3, 4, 5, 6};

    public ODPSCachedRowFetcherBase(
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
        super(sqlTableName, rowType, lookupKeys, cacheConfig.getCacheStrategy(), cachePartitioner);
        this.sqlTableName = sqlTableName;
        this.odpsConf = odpsConf;
        this.tableName = tableName;
        this.rowType = rowType;
        this.selectedColumns = selectedColumns;
        this.columnDataConverters = columnDataConverters;
        this.isPartitionedTable = isPartitionedTable;

        // Combines the blacklist time ranges, the scan limit and the TTL of the cache strategy;
        // the runner reads the blacklist from reloadConf on each run.
        CacheAllReloadConf reloadConf = new CacheAllReloadConf(
                cacheConfig.getTimeRangeBlacklist(),
                cacheConfig.getCacheScanLimit(),
                cacheConfig.getCacheStrategy().getTtlMs());
        this.setAllCacheReloadRunner(new ReloadCacheRunner(), reloadConf);

        // Counts every selected column, partition columns included, and so matches the width of
        // the GenericRowData built per record in readSlice.
        this.numFields = selectedColumns.length;
        this.specificPartitions = specificPartitions;
        this.maxRowCount = maxRowCount;
        this.maxCountPerReader = maxCountPerReader;
        this.maxLoadRetries = maxLoadRetries;
        this.compressOption = compressOption;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        // The gauge reads allCacheHandler.size at each metric sample, so it follows the cache as
        // reloads replace it.
        this.getRuntimeContext().getMetricGroup()
                .gauge("dim.odps.cacheSize", this.allCacheHandler::size);
        // Registered only when a cache partitioner is set, and it reports the same size value as
        // the gauge above.
        if (cachePartitioner != null) {
            this.getRuntimeContext().getMetricGroup()
                    .gauge("dim.odps.partitionedCacheSize", this.allCacheHandler::size);
        }
    }

    @Override
    public void openConnection(Configuration parameters) {
    }

    @Override
    public void closeConnection() {
    }

    @Override
    public void flatMap(RowData row, Collector<RowData> collector) throws Exception {
        // Builds the lookup key from the join-key fields of the input row.
        Object key = getSourceKey(row);
        // a null key would not match any records in the dimension table
        if (key == null) {
            LOG.debug("Join ODPS on an empty key of row: {}", row);
            return;
        }

        // Polls every 10 ms until the first load has finished; a failure recorded by the reload
        // runner through setException is what this check reports instead of waiting forever.
        while (!this.allCacheHandler.isLoadedOrThrowException()) {
            Thread.sleep(10);
        }

        V cachedValue;
        // The read lock is held only around the single get, and the value is used after it is
        // released.
        this.allCacheHandler.lock.readLock().lock();
        try {
            cachedValue = this.allCacheHandler.get(key);
        } finally {
            this.allCacheHandler.lock.readLock().unlock();
        }

        // No match emits nothing, so unmatched input rows are dropped.
        if (cachedValue == null) {
            return;
        }

        collectRows(collector, cachedValue);
    }

    /**
     * Emits the rows held in one cache value; the subclass decides whether that value is one row
     * or a list.
     */
    public abstract void collectRows(Collector<RowData> collector, V cachedValue);

    @Override
    public TypeInformation<RowData> getProducedType() {
        return InternalTypeInfo.of(rowType);
    }

    /**
     * Each call of run performs one complete reload, looping only to retry after a failure.
     */
    private class ReloadCacheRunner extends SerializableRunnable {

        @Override
        public void run() {
            long count = 0;

            // Counts failed attempts within this run; it drives both the backoff delay and the
            // retry limit.
            int attemptNum = 0;
            while (true) {
                try {
                    // check whether current time is in the time range blacklist, if true then skip this reload cycle
                    long currentTime = System.currentTimeMillis();
                    // A reload inside a blacklisted time range is skipped only when a cache is
                    // already loaded; the first load always proceeds so lookups are not left
                    // waiting.
                    if (DateUtil.isTimeInRange(reloadConf.timeRangeBlackList, currentTime)) {
                        if (allCacheHandler.isLoaded()) {
                            LOG.info("Current time {} is in reload black list, so try to reload cache next time.", currentTime);
                            return;
                        } else {
                            // always run the first time.
                            LOG.info("Current time {} is in reload black list, but this is the first time to load cache, so still load.", currentTime);
                        }
                    }

                    LOG.info("Reloading all data from ODPS '{}' ...", sqlTableName);
                    LOG.info("Max record count for a record reader is {}.", maxCountPerReader);
                    // Rows are written into the handler between initialize and switchCache.
                    allCacheHandler.initialize();
                    long startTime = System.nanoTime();
                    TableTunnel tunnel = OdpsUtils.createTableTunnel(odpsConf);

                    String project = odpsConf.getProject();

                    List<TableTunnel.DownloadSession> downloadSessions = new ArrayList<>();
                    // used to find the partition-values of sessions that you want to download
                    List<String> matchedPartitions = new ArrayList<>();
                    // Resolves the partitions matching specificPartitions and opens one session
                    // per partition in the same order; the loop that calls readPartition relies on
                    // session i belonging to matched partition i.
                    if (isPartitionedTable) {
                        matchedPartitions = OdpsUtils.getMatchedPartitions(
                                odpsConf, tableName, specificPartitions, false, false);
                        validatePartitions(matchedPartitions);
                        matchedPartitions.forEach(p -> {
                            try {
                                downloadSessions.add(tunnel.createDownloadSession(
                                        project, tableName, new PartitionSpec(p)));
                            } catch (TunnelException tunnelException) {
                                // Wrapped as a TableException, which the catch in run treats as
                                // retryable.
                                throw new TableException(
                                        "Error happens when create ODPS download session.\n" + tunnelException.getMessage(),
                                        tunnelException);
                            }
                        });
                    } else {
                        downloadSessions.add(tunnel.createDownloadSession(
                                project, tableName));
                    }

                    // Reset so a retried attempt does not add to the counts of the failed one.
                    count = 0;
                    for (TableTunnel.DownloadSession ds : downloadSessions) {
                        LOG.info("Session Status is : " + ds.getStatus().toString() + "; id: " + ds.getId());
                        count += ds.getRecordCount();
                    }

                    LOG.info("RecordCount is: " + count);

                    // An empty table or partition switches the cache without reading any rows.
                    if (count <= 0) {
                        LOG.warn("RecordCount is: {} for table {}.{}, partition condition is {}! " +
                                        "And don't fetch data until next period.",
                                count, project, tableName, specificPartitions);
                        allCacheHandler.switchCache();
                    } else {
                        // Compared against the total over all sessions; for example, two
                        // partitions of 600 rows each exceed a limit of 1000.
                        if (count > maxRowCount) {
                            LOG.error("RecordCount is: {} exceed max limitation {} for table {}.{}, partition condition is {}!",
                                    count, maxRowCount, project, tableName, specificPartitions);
                            ErrorUtils.throwException(ConnectorErrors.INST.odpsTableExceedMaxRowCountError(
                                    tableName, specificPartitions.toString(), String.valueOf(maxRowCount)));
                        }
                        // Only non-partition columns are requested from the tunnel; partition
                        // values come from the PartitionSpec handed to the record converter.
                        List<Column> columns = new ArrayList<>();
                        for (ODPSColumn column : selectedColumns) {
                            if (column != null && !column.isPartition()) {
                                columns.add(OdpsUtils.getPhysicalColumn(column));
                            }
                        }

                        for (int i = 0; i < downloadSessions.size(); i++) {
                            // A non-partitioned table passes a null spec, since it has no
                            // partition values to fill.
                            readPartition(downloadSessions.get(i), columns,
                                    isPartitionedTable ? new PartitionSpec(matchedPartitions.get(i)) : null);
                        }

                        allCacheHandler.switchCache();
                        long endTime = System.nanoTime();

                        LOG.info("Read {} rows from ODPS table {}, load '{}' rows into cache, used {}ms.",
                                count, sqlTableName, allCacheHandler.size(), (endTime - startTime) / 1_000_000);
                    }
                    // Ends the retry loop after a successful load or an empty result.
                    break;
                }
                catch (Throwable t) {
                    FlinkRuntimeException e = new FlinkRuntimeException("Error happens in reload thread.", t);
                    // for interrupt error, oom error or connector error, the job should be stopped
                    if ((t instanceof InterruptedException) ||
                            (t instanceof OutOfMemoryError) ||
                            (t instanceof ConnectorException)) {

                        LOG.error("Error happens when scanning all data from ODPS.", e);
                        allCacheHandler.setException(e);
                        return;
                    }

                    // The delay is computed before the increment, so the first failure waits 10 s;
                    // with maxLoadRetries of 10, failures 1 to 10 are retried and the 11th is
                    // recorded as final.
                    long sleepMs = getSleepInterval(attemptNum);
                    if (attemptNum++ < maxLoadRetries) {
                        LOG.warn(
                                "Error happens when scanning all data from ODPS, try for the {} time.", attemptNum, e);
                        try {
                            // An interrupt during the backoff is recorded on the cache and
                            // rethrown, so the runner stops instead of retrying.
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException interruptedException) {
                            // the main thread may interrupt the cache reload thread.
                            LOG.error("Cache reload thread is interrupted", interruptedException);
                            allCacheHandler.setException(interruptedException);
                            ErrorUtils.throwException(
                                    "Thread sleep may be interrupted by main thread.", interruptedException);
                        }
                    } else {
                        LOG.error("Error happens when scanning all data from ODPS.", e);
                        allCacheHandler.setException(e);
                        return;
                    }
                }
            }
        }

        /**
         * Splits one session's records into consecutive slices of at most maxCountPerReader,
         * advancing the offset by each slice's size until none remain.
         */
        private void readPartition(TableTunnel.DownloadSession downloadSession, List<Column> columns,
                                   PartitionSpec partition) throws Exception {
            int startOffset = 0;
            long remainCnt = downloadSession.getRecordCount();
            while (remainCnt > 0) {
                long readCount = Math.min(maxCountPerReader, remainCnt);
                readSlice(downloadSession, startOffset, readCount, columns, partition);
                startOffset += readCount;
                remainCnt -= readCount;
            }
        }

        private void readSlice(TableTunnel.DownloadSession downloadSession,
                               int startOffset,
                               long count,
                               List<Column> columns,
                               PartitionSpec partition) throws Exception {
            // Opens a reader for exactly count records starting at startOffset, restricted to the
            // requested columns and using the configured compression.
            RecordReader recordReader = downloadSession.openRecordReader(startOffset, count,
                    compressOption.createCompressOption(), columns);
            try {
                Record record;
                while ((record = recordReader.read()) != null) {
                    // A fresh row is created for each record, so rows stored in the cache are
                    // never reused for later records.
                    GenericRowData resultRow = (GenericRowData)
                            ODPSRecordConverter.toInternal(record, partition, selectedColumns,
                                    new GenericRowData(selectedColumns.length), columnDataConverters).f0;
                    Object key = prepareCacheKey(resultRow);
                    // With a primary key each key holds one row via put; otherwise rows sharing a
                    // key are appended to a list for that key.
                    if (hasPrimaryKey()) {
                        // With binary caching the converted row is stored as is; otherwise it is
                        // copied with cacheRowSer first.
                        if (cacheStrategy.isBinaryCacheEnabled()) {
                            allCacheHandler.put(key, resultRow);
                        } else {
                            allCacheHandler.put(key, cacheRowSer.copy(resultRow));
                        }
                    } else {
                        if (cacheStrategy.isBinaryCacheEnabled()) {
                            allCacheHandler.append(key, Collections.singletonList(resultRow));
                        } else {
                            allCacheHandler.append(key, Collections.singletonList(cacheRowSer.copy(resultRow)));
                        }
                    }
                }
            } finally {
                // Closed also when read or conversion throws; the exception goes to the retry
                // loop in run.
                recordReader.close();
            }
        }

        /**
         * Rejects an empty match, allows up to two partitions when a condition contains
         * max_two_pt(), and otherwise allows exactly one; for example, three matches under
         * max_two_pt() throw.
         */
        private void validatePartitions(List<String> matchedPartitions) {
            if (matchedPartitions == null || matchedPartitions.isEmpty()) {
                LOG.error("Does not find any match partition for table {}, partition condition is {}!" ,
                        tableName, specificPartitions);
                throw new TableException(
                        String.format("Does not find any match partition for table: %s, partition: %s",
                            tableName, specificPartitions.toString()));
            }

            boolean existsMaxTwoPt = specificPartitions.stream().anyMatch(p -> p.contains("max_two_pt()"));
            if (existsMaxTwoPt) {
                if (matchedPartitions.size() > 2) {
                    LOG.error("Finds more than 2 matched partitions for table {}, partition condition is {}!" ,
                            tableName, specificPartitions);
                    throw new TableException(
                            "Only support two partitions for ODPS dim table when partition condition is 'max_two_pt()'!");
                }
            } else if (matchedPartitions.size() > 1) {
                LOG.error("Finds more than 1 matched partitions for table {}, partition condition is {}!" ,
                        tableName, specificPartitions);
                throw new TableException(
                        "Only one partition now when OdpsTable as dimension!");
            }
        }

        /**
         * Returns RETRY_BACKOFF[attempNum % 6] times PAUSE_TIME; attempt 7, for example, uses
         * factor 2 and waits 20 s.
         */
        private long getSleepInterval(int attempNum) {
            int factorIdx = attempNum % RETRY_BACKOFF.length;
            return RETRY_BACKOFF[factorIdx] * PAUSE_TIME;
        }
    }
}
