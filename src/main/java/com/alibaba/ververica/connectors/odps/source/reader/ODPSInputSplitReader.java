/*
 * Turns the segments of one split into a single stream of records, each paired with its partition
 * spec. hasNext walks the segments in array order. For each segment it opens a record reader on
 * that segment's existing download session, and it moves on once that reader returns null. next
 * hands out the record that hasNext buffered. The segment index, open reader, spec and buffered
 * record persist between calls, so one reader object follows one split from start to end.
 */
package com.alibaba.ververica.connectors.odps.source.reader;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.split.ODPSInputSplit;
import com.alibaba.ververica.connectors.odps.source.split.ODPSPartitionSegmentDownloadDesc;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the segments of one {@link ODPSInputSplit} in order, each through the download session
 * opened for it on the JobManager, with only the non-partition selected columns.
 */
public class ODPSInputSplitReader implements Closeable {

    private final ODPSPartitionSegmentDownloadDesc[] segments;
    private final TableTunnel tableTunnel;
    private final String project;
    private final String table;
    private final OdpsCompressOption compressOption;
    /**
     * Only these columns are requested from the tunnel; partition values are attached through spec
     * instead.
     */
    private final List<Column> physicalColumns = new ArrayList<>();

    /**
     * Starts at -1 so the pre-increment in hasNext selects segment 0 first.
     */
    private int segmentIndex = -1;
    private RecordReader reader;
    private PartitionSpec spec;
    /**
     * Holds a record that has been read but not yet returned, so repeated hasNext calls find it
     * set and do not read past it.
     */
    private Record nextRecord;

    public ODPSInputSplitReader(
            ODPSInputSplit split,
            ODPSColumn[] selectedColumns,
            TableTunnel tableTunnel,
            String project,
            String table,
            OdpsCompressOption compressOption) {
        this.segments = split.getSegments();
        this.tableTunnel = tableTunnel;
        this.project = project;
        this.table = table;
        this.compressOption = compressOption;
        for (ODPSColumn column : selectedColumns) {
            if (!column.isPartition()) {
                physicalColumns.add(OdpsUtils.getPhysicalColumn(column));
            }
        }
    }

    public boolean hasNext() throws IOException {
        // Looping skips segments that yield no record: their reader is closed at once and the next
        // segment is opened within the same call.
        while (nextRecord == null) {
            if (reader == null) {
                // Past the last segment the index stays at or above the length, so every later
                // call also returns false.
                if (++segmentIndex >= segments.length) {
                    return false;
                }
                ODPSPartitionSegmentDownloadDesc segment = segments[segmentIndex];
                String partition = segment.getPartition();
                spec = partition == null ? null : new PartitionSpec(partition);
                try {
                    // The session is looked up by the id stored in the segment rather than created
                    // anew, and only records [start, start + count) are read from it.
                    reader = OdpsMetadataProvider.getDownloadSession(
                                    tableTunnel, project, table, partition, segment.getDownloadSessionId())
                            .openRecordReader(segment.getStart(), segment.getCount(),
                                    compressOption.createCompressOption(), physicalColumns);
                } catch (TunnelException e) {
                    throw new IOException("Failed to open " + segment, e);
                }
            }
            nextRecord = reader.read();
            if (nextRecord == null) {
                // close nulls reader, which makes the next loop pass open the following segment.
                close();
            }
        }
        return true;
    }

    /** The next record with its partition, or null at the end of the split. */
    public Tuple2<Record, PartitionSpec> next() throws IOException, InterruptedException {
        if (!hasNext()) {
            return null;
        }
        Record record = nextRecord;
        nextRecord = null;
        return Tuple2.of(record, spec);
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            // reader is cleared before closing, so a second close does nothing even if the first
            // close threw.
            RecordReader r = reader;
            reader = null;
            r.close();
        }
    }
}
