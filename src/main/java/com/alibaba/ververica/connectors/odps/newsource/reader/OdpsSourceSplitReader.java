package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TableTunnel.DownloadSession;
import com.aliyun.odps.tunnel.TunnelException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the assigned splits one after another through the split's download session, at most
 * fetchCount records per fetch. Read errors are retried from the first row not yet taken.
 */
public class OdpsSourceSplitReader implements SplitReader<RichOdpsRecords, OdpsSourceSplit> {

    private static final Logger LOG = LoggerFactory.getLogger(OdpsSourceSplitReader.class);

    private final OdpsConf odpsConf;
    private final String odpsTable;
    /** The selected non-partition columns, in selected order, as the record converter reads them. */
    private final List<Column> columns = new ArrayList<>();
    private final OdpsCompressOption compressOption;
    private final long retryTimes;
    private final long sleepTimesMs;
    private final long fetchCount;
    private final OdpsModifiedTableOption modifiedTableOption;
    private final Queue<OdpsSourceSplit> splits = new ArrayDeque<>();
    private final Object sleepLock = new Object();

    private TableTunnel tunnel;
    private OdpsSourceSplit split;
    private PartitionSpec spec;
    /** Next row of the current split to read. */
    private long offset;
    private RecordReader reader;

    public OdpsSourceSplitReader(
            OdpsConf odpsConf,
            String odpsTable,
            ODPSColumn[] selectedColumns,
            OdpsCompressOption compressOption,
            long retryTimes,
            long sleepTimesMs,
            long fetchCount,
            OdpsModifiedTableOption modifiedTableOption) {
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        for (ODPSColumn column : selectedColumns) {
            if (!column.isPartition()) {
                columns.add(OdpsUtils.getPhysicalColumn(column));
            }
        }
        this.compressOption = compressOption;
        this.retryTimes = retryTimes;
        this.sleepTimesMs = sleepTimesMs;
        this.fetchCount = fetchCount;
        this.modifiedTableOption = modifiedTableOption;
    }

    @Override
    public RecordsWithSplitIds<RichOdpsRecords> fetch() throws IOException {
        RecordsBySplits.Builder<RichOdpsRecords> result = new RecordsBySplits.Builder<>();
        if (split == null) {
            split = splits.poll();
            if (split == null) {
                return result.build();
            }
            offset = split.getStartOffset();
            spec = split.getPartitionSpec().isEmpty() ? null : new PartitionSpec(split.getPartitionSpec());
        }
        List<Record> records = new ArrayList<>();
        boolean finished = offset >= split.getEndOffset();
        int failures = 0;
        while (!finished && records.size() < fetchCount) {
            try {
                if (reader == null) {
                    reader = openReader();
                }
                Record record = reader.read();
                if (record == null) {
                    finished = true;
                } else {
                    records.add(record);
                    finished = ++offset >= split.getEndOffset();
                }
            } catch (Exception e) {
                closeReader();
                if (isModified(e)) {
                    if (modifiedTableOption != OdpsModifiedTableOption.SKIP) {
                        throw new IOException("Partition modified while reading " + split, e);
                    }
                    LOG.warn("Skip the rest of split {}: its partition was modified", split, e);
                    finished = true;
                } else if (++failures > retryTimes) {
                    throw new IOException("Failed to read " + split + " at row " + offset, e);
                } else {
                    LOG.warn("Read of {} failed at row {}, retrying", split, offset, e);
                    synchronized (sleepLock) {
                        try {
                            sleepLock.wait(sleepTimesMs);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            throw new IOException(ie);
                        }
                    }
                }
            }
        }
        if (!records.isEmpty()) {
            result.add(split.splitId(), new RichOdpsRecords(records, spec));
        }
        if (finished) {
            closeReader();
            result.addFinishedSplit(split.splitId());
            split = null;
        }
        return result.build();
    }

    private RecordReader openReader() throws Exception {
        if (tunnel == null) {
            tunnel = OdpsUtils.createTableTunnel(odpsConf);
        }
        DownloadSession session;
        if (split.getSessionId().isEmpty()) {
            session = OdpsMetadataProvider.getDownloadSession(
                    tunnel, odpsConf.getProject(), odpsTable, split.getPartitionSpec(), "");
        } else {
            // Attach by id: row offsets are only valid inside the split's own session.
            session = spec == null
                    ? tunnel.getDownloadSession(odpsConf.getProject(), odpsTable, split.getSessionId())
                    : tunnel.getDownloadSession(odpsConf.getProject(), odpsTable, spec, split.getSessionId());
        }
        return session.openRecordReader(
                offset, split.getEndOffset() - offset, compressOption.createCompressOption(), columns);
    }

    private static boolean isModified(Throwable e) {
        for (; e != null; e = e.getCause()) {
            if (e instanceof TunnelException
                    && TunnelException.DATA_MODIFIED.equals(((TunnelException) e).getErrorCode())) {
                return true;
            }
        }
        return false;
    }

    private void closeReader() throws IOException {
        if (reader != null) {
            RecordReader r = reader;
            reader = null;
            r.close();
        }
    }

    @Override
    public void handleSplitsChanges(SplitsChange<OdpsSourceSplit> splitsChanges) {
        if (!(splitsChanges instanceof SplitsAddition)) {
            throw new UnsupportedOperationException(
                    "Unsupported splits change: " + splitsChanges.getClass());
        }
        splits.addAll(splitsChanges.splits());
    }

    @Override
    public void wakeUp() {
        // Only a retry pause blocks.
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }

    @Override
    public void close() throws Exception {
        closeReader();
    }
}
