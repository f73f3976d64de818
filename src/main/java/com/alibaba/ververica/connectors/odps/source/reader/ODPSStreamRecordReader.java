/*
 * Streams this subtask's share of each partition as RowData, one partition at a time, with a
 * cursor that can be saved and restored. open takes the split number and split count from the
 * split and may turn an empty partition list into [""]. next takes the first unfinished partition,
 * reads from readWithRetry, converts each record and advances offset. When a partition's share is
 * exhausted, the partition is added to finished. getProgress and seek save and restore finished,
 * current and offset, and the reader then reopens at the share's start plus offset.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads share i of n of every given partition's records (n = number of splits), partition by
 * partition. An empty partition list means the whole table when the table has no partitions, and
 * nothing otherwise. The cursor is (finished partitions, partition being read, records of this
 * share already emitted from it); "" stands for a table without partitions.
 */
public class ODPSStreamRecordReader implements RecordReader<RowData, Tuple3<String[], String, Long>> {

    private static final Logger LOG = LoggerFactory.getLogger(ODPSStreamRecordReader.class);

    private final TableTunnel tunnel;
    protected final OdpsConf odpsConf;
    protected final String tableName;
    private final ODPSColumn[] selectedColumns;
    private final OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    /**
     * Not final: open replaces an empty list with [""] for a table without partitions.
     */
    private List<String> partitions;
    private final OdpsCompressOption compressOption;
    private final long sleepTimeMs;
    /**
     * Counts retries after the first attempt: with 3, a read is tried up to 4 times before it
     * fails.
     */
    private final long retryTimes;
    private final List<Column> physicalColumns = new ArrayList<>();

    private int splitIndex;
    private int numSplits;
    /**
     * Keeps insertion order, so getProgress lists partitions in the order they finished; seek
     * replaces the whole set.
     */
    protected Set<String> finished = new LinkedHashSet<>();
    private String current;
    /**
     * Counts the records of the current share already emitted; a reopened reader starts at start +
     * offset.
     */
    private long offset;
    private com.aliyun.odps.data.RecordReader recordReader;
    private RowData row;

    public ODPSStreamRecordReader(
            TableTunnel tunnel,
            OdpsConf odpsConf,
            String tableName,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            List<String> partitions,
            OdpsCompressOption compressOption,
            long sleepTimeMs,
            long retryTimes) {
        this.tunnel = tunnel;
        this.odpsConf = odpsConf;
        this.tableName = tableName;
        this.selectedColumns = selectedColumns;
        this.columnDataConverters = columnDataConverters;
        this.partitions = partitions;
        this.compressOption = compressOption;
        this.sleepTimeMs = sleepTimeMs;
        this.retryTimes = retryTimes;
        for (ODPSColumn column : selectedColumns) {
            if (!column.isPartition()) {
                physicalColumns.add(OdpsUtils.getPhysicalColumn(column));
            }
        }
    }

    @Override
    public void open(InputSplit split) throws IOException {
        splitIndex = split.getSplitNumber();
        // The cast requires a GenericInputSplit; any other split type throws ClassCastException.
        numSplits = ((GenericInputSplit) split).getTotalNumberOfSplits();
        // Only an empty list is resolved. A partitioned table keeps the empty list and reads
        // nothing, while an unpartitioned one reads the single entry "".
        if (partitions.isEmpty()) {
            try {
                partitions = OdpsMetadataProvider.getTable(
                        OdpsUtils.initOdps(odpsConf), odpsConf.getProject(), tableName).isPartitioned()
                        ? partitions : Collections.singletonList("");
            } catch (Exception e) {
                throw new IOException("Failed to get table " + tableName, e);
            }
        }
    }

    /** The next partition to read, or null when none is left (for now). */
    protected String nextPartition() throws IOException {
        for (String partition : partitions) {
            if (!finished.contains(partition)) {
                return partition;
            }
        }
        return null;
    }

    @Override
    public boolean next() throws IOException, InterruptedException {
        // Resumes current when it is set, as after seek, and otherwise picks the next unfinished
        // partition; the loop continues past partitions whose share is empty.
        while (current != null || (current = nextPartition()) != null) {
            Record record = readWithRetry();
            if (record != null) {
                offset++;
                row = ODPSRecordConverter.toInternal(
                        record,
                        current.isEmpty() ? null : new PartitionSpec(current),
                        selectedColumns,
                        new GenericRowData(selectedColumns.length),
                        columnDataConverters).f0;
                return true;
            }
            // A null record means the share is done: the partition is marked finished and offset
            // is reset for the next one.
            finished.add(current);
            current = null;
            offset = 0;
        }
        return false;
    }

    /** Next record of this share of the current partition, reopening at the offset on failure. */
    private Record readWithRetry() throws IOException, InterruptedException {
        for (long attempt = 0; ; attempt++) {
            try {
                if (recordReader == null) {
                    // The session is fetched each time the reader is null, that is on the first
                    // read and after every failure.
                    TableTunnel.DownloadSession session =
                            OdpsMetadataProvider.getDownloadSession(tunnel, odpsConf.getProject(), tableName, current);
                    long total = session.getRecordCount();
                    // Share bounds: with 10 records in 3 splits, split 0 gets [0,3), split 1 gets
                    // [3,6) and split 2 gets [6,10). Split 1 resuming at offset 2 opens at 5 with
                    // count 1.
                    long start = total * splitIndex / numSplits;
                    long count = total * (splitIndex + 1) / numSplits - start - offset;
                    // Covers a share with nothing left, or an empty share: 2 records over 3 splits
                    // give split 0 start 0 and count 0.
                    if (count <= 0) {
                        return null;
                    }
                    recordReader = session.openRecordReader(
                            start + offset, count, compressOption.createCompressOption(), physicalColumns);
                }
                Record record = recordReader.read();
                // Closing at the end nulls recordReader, so the next partition opens its own
                // session.
                if (record == null) {
                    closeQuietly();
                }
                return record;
            } catch (Exception e) {
                closeQuietly();
                if (attempt >= retryTimes) {
                    throw new IOException("Failed to read " + tableName + " partition " + current, e);
                }
                LOG.warn("Read of {} partition {} failed, retrying", tableName, current, e);
                // An interrupt during the sleep ends the read with InterruptedException.
                Thread.sleep(sleepTimeMs);
            }
        }
    }

    @Override
    public RowData getMessage() {
        return row;
    }

    @Override
    public boolean isFinished() {
        try {
            // A failure to determine the next partition counts as not finished.
            return current == null && nextPartition() == null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Tuple3<String[], String, Long> getProgress() {
        // current may be null between partitions; the finished set is copied into a new array.
        return Tuple3.of(finished.toArray(new String[0]), current, offset);
    }

    @Override
    public void seek(Tuple3<String[], String, Long> cursor) throws IOException {
        closeQuietly();
        // Copies the array into a new set, so partitions finished later do not change the caller's
        // cursor.
        finished = new LinkedHashSet<>(Arrays.asList(cursor.f0));
        current = cursor.f1;
        offset = cursor.f2;
    }

    /**
     * Close failures are logged, not thrown, so retry and end-of-share handling continue.
     */
    private void closeQuietly() {
        try {
            close();
        } catch (IOException e) {
            LOG.warn("Failed to close record reader", e);
        }
    }

    @Override
    public void close() throws IOException {
        if (recordReader != null) {
            com.aliyun.odps.data.RecordReader r = recordReader;
            // recordReader is cleared before closing, so a second close does nothing even if this
            // close throws.
            recordReader = null;
            r.close();
        }
    }
}
