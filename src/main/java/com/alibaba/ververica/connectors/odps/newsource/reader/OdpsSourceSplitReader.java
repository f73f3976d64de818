/*
 * Reads the rows of one split at a time through a tunnel record reader, giving the base class one
 * batch per fetch. read opens the reader lazily at the current offset, takes records until
 * fetchCount is reached or the split's end offset, and moves offset past each kept record, so a
 * reopened reader resumes at the first row not yet taken. A data-modified tunnel error is never
 * retried: it either fails the read or, with modifiedTableOption SKIP, ends the split early. Other
 * errors go through the base class retry, which closes the reader so that the next loop turn
 * reopens it.
 */
package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the assigned splits through the split's download session, at most fetchCount records per
 * fetch. Read errors are retried from the first row not yet taken.
 */
public class OdpsSourceSplitReader extends OdpsSplitReaderBase<RichOdpsRecords, RecordReader> {

    private static final Logger LOG = LoggerFactory.getLogger(OdpsSourceSplitReader.class);

    private final OdpsConf odpsConf;
    private final String odpsTable;
    /** The selected non-partition columns, in selected order, as the record converter reads them. */
    private final List<Column> columns = new ArrayList<>();
    private final OdpsCompressOption compressOption;
    /**
     * Upper bound on the records put into one RichOdpsRecords batch.
     */
    private final long fetchCount;
    private final OdpsModifiedTableOption modifiedTableOption;

    /**
     * Created on the first open, then reused for later splits and for reopens.
     */
    private TableTunnel tunnel;

    public OdpsSourceSplitReader(
            OdpsConf odpsConf,
            String odpsTable,
            ODPSColumn[] selectedColumns,
            OdpsCompressOption compressOption,
            long retryTimes,
            long sleepTimesMs,
            long fetchCount,
            OdpsModifiedTableOption modifiedTableOption) {
        super(retryTimes, sleepTimesMs);
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        for (ODPSColumn column : selectedColumns) {
            // Partition columns are not requested from the tunnel; each batch carries the
            // partition spec instead.
            if (!column.isPartition()) {
                columns.add(OdpsUtils.getPhysicalColumn(column));
            }
        }
        this.compressOption = compressOption;
        this.fetchCount = fetchCount;
        this.modifiedTableOption = modifiedTableOption;
    }

    @Override
    protected boolean read(RecordsBySplits.Builder<RichOdpsRecords> result) throws IOException {
        // An empty spec string means a non-partitioned table, marked by null both in the session
        // lookup and in RichOdpsRecords.
        PartitionSpec spec = split.getPartitionSpec().isEmpty() ? null : new PartitionSpec(split.getPartitionSpec());
        List<Record> records = new ArrayList<>();
        // A split that is already at its end offset is reported finished without opening a reader.
        boolean finished = offset >= split.getEndOffset();
        // Counted per call of read, so the retry limit applies to each fetch, not to the whole
        // split.
        int failures = 0;
        while (!finished && records.size() < fetchCount) {
            try {
                if (reader == null) {
                    reader = openReader(spec);
                }
                Record record = reader.read();
                // A null record ends the split even if fewer rows than the range arrived.
                if (record == null) {
                    finished = true;
                } else {
                    records.add(record);
                    // offset moves only after the record is kept, so a retry reopens at the first
                    // row not yet taken. Example: split [100,200) with fetchCount 50 reads rows
                    // 100 to 149 and leaves offset at 150; if reading row 150 then fails, the
                    // reader reopens at 150 for 50 rows.
                    finished = ++offset >= split.getEndOffset();
                }
            } catch (Exception e) {
                if (!isModified(e)) {
                    retry(e, ++failures);
                } else if (modifiedTableOption != OdpsModifiedTableOption.SKIP) {
                    closeReader();
                    throw new IOException("Partition modified while reading " + split, e);
                } else {
                    LOG.warn("Skip the rest of split {}: its partition was modified", split, e);
                    // Rows already gathered in this fetch are still emitted below.
                    finished = true;
                }
            }
        }
        // An empty batch is not added; only the finished flag is returned.
        if (!records.isEmpty()) {
            result.add(split.splitId(), new RichOdpsRecords(records, spec));
        }
        // True makes the base class close the reader and mark the split finished.
        return finished;
    }

    private RecordReader openReader(PartitionSpec spec) throws Exception {
        if (tunnel == null) {
            tunnel = OdpsUtils.createTableTunnel(odpsConf);
        }
        DownloadSession session;
        // A split with an empty session id gets a session looked up by table and partition, not
        // attached by id.
        if (split.getSessionId().isEmpty()) {
            session = OdpsMetadataProvider.getDownloadSession(
                    tunnel, odpsConf.getProject(), odpsTable, split.getPartitionSpec(), "");
        } else {
            // Attach by id: row offsets are only valid inside the split's own session.
            session = spec == null
                    ? tunnel.getDownloadSession(odpsConf.getProject(), odpsTable, split.getSessionId())
                    : tunnel.getDownloadSession(odpsConf.getProject(), odpsTable, spec, split.getSessionId());
        }
        // Opens at offset, not at the split's start, for endOffset minus offset rows, so a reopen
        // after an error or a restore skips rows already emitted; columns limits the read to the
        // selected data columns.
        return session.openRecordReader(
                offset, split.getEndOffset() - offset, compressOption.createCompressOption(), columns);
    }

    private static boolean isModified(Throwable e) {
        // Walks the cause chain because the tunnel error may arrive wrapped in another exception.
        for (; e != null; e = e.getCause()) {
            if (e instanceof TunnelException
                    && TunnelException.DATA_MODIFIED.equals(((TunnelException) e).getErrorCode())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void close(RecordReader reader) throws IOException {
        reader.close();
    }
}
