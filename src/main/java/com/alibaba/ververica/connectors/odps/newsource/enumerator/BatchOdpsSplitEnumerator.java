/*
 * Plans batch ODPS splits once and hands them to readers as they ask. start either plans all
 * pruned partitions into row-range splits or redistributes restored ones, dealing them round robin
 * over one list per reader, or into a single shared list when dynamicLoadBalance is set. Each
 * request removes the head of the requester's list or of the shared one, and signals no more
 * splits once that list is empty. Returned splits go back to the front, and snapshots copy the
 * lists.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TableTunnel.DownloadSession;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.odps.source.OdpsSplitStrategy;

/**
 * Plans the splits of all partitions at start and hands them out on request: from one list per
 * reader, or from one shared pool when dynamicLoadBalance is on. The tunnel reads row ranges only,
 * so both strategies cut each partition into row ranges of about requestSplitSizeInByte bytes.
 */
public class BatchOdpsSplitEnumerator implements SplitEnumerator<OdpsSourceSplit, BatchOdpsSplitEnumState> {

    private final SplitEnumeratorContext<OdpsSourceSplit> context;
    private final OdpsConf odpsConf;
    private final String odpsTable;
    /**
     * Partition specs to read; an empty entry is sized from the whole table in planSplits.
     */
    private final List<String> prunedPartitions;
    private final boolean dynamicLoadBalance;
    /**
     * Target split size in bytes, turned into rows per split through each partition's average row
     * size.
     */
    private final long requestSplitSizeInByte;
    /** Splits not handed out yet: one list per reader, or the pool as the only list. */
    private List<LinkedList<OdpsSourceSplit>> assignedSplits;

    public BatchOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            List<String> prunedPartitions,
            boolean dynamicLoadBalance,
            @Nullable OdpsSplitStrategy strategy,
            long requestSplitSizeInByte) {
        // No restored state, so start plans splits from scratch.
        this(context, odpsConf, odpsTable, prunedPartitions, null, dynamicLoadBalance, strategy,
                requestSplitSizeInByte);
    }

    public BatchOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            List<String> prunedPartitions,
            @Nullable BatchOdpsSplitEnumState state,
            boolean dynamicLoadBalance,
            @Nullable OdpsSplitStrategy strategy,
            long requestSplitSizeInByte) {
        this.context = context;
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        this.prunedPartitions = prunedPartitions;
        // Restored lists are used as they are; start only redistributes them when their count no
        // longer fits.
        this.assignedSplits = state == null ? null : state.getAssignedSplits();
        this.dynamicLoadBalance = dynamicLoadBalance;
        this.requestSplitSizeInByte = requestSplitSizeInByte;
    }

    @Override
    public void start() {
        // One list per reader or one shared list; e.g. parallelism 4 without load balance gives 4.
        int lists = dynamicLoadBalance ? 1 : context.currentParallelism();
        if (assignedSplits == null) {
            distribute(planSplits(), lists);
        } else if (assignedSplits.size() != lists) {
            // Restored with another parallelism or mode: spread the same splits anew.
            List<OdpsSourceSplit> all = new ArrayList<>();
            assignedSplits.forEach(all::addAll);
            distribute(all, lists);
        }
    }

    private void distribute(List<OdpsSourceSplit> splits, int lists) {
        // Replaces the lists and deals splits round robin: with 5 splits and 2 lists, list 0 gets
        // splits 0, 2, 4 and list 1 gets 1, 3.
        assignedSplits = new ArrayList<>();
        for (int i = 0; i < lists; i++) {
            assignedSplits.add(new LinkedList<>());
        }
        for (int i = 0; i < splits.size(); i++) {
            assignedSplits.get(i % lists).add(splits.get(i));
        }
    }

    /** One download session per partition; its rows cut into ranges that share the session. */
    protected List<OdpsSourceSplit> planSplits() {
        // One tunnel serves every download session of this planning pass.
        TableTunnel tunnel = OdpsUtils.createTableTunnel(odpsConf);
        List<OdpsSourceSplit> splits = new ArrayList<>();
        for (String partition : prunedPartitions) {
            DownloadSession session = OdpsMetadataProvider.getDownloadSession(
                    tunnel, odpsConf.getProject(), odpsTable, partition);
            long rows = session.getRecordCount();
            long bytes = partition.isEmpty()
                    ? OdpsUtils.getTableSize(odpsConf, odpsTable)
                    : OdpsUtils.getPartitionsTotalSize(odpsConf, odpsTable, new String[] {partition});
            // Rows per split = request size times rows over bytes, rounded up, at least 1: 1000
            // rows in 400 bytes with a 100-byte request gives 250, so [0,250), [250,500),
            // [500,750), [750,1000). A zero or negative size gives one split for all rows; the
            // double arithmetic keeps the product from overflowing long.
            long step = bytes <= 0 ? rows
                    : Math.max(1, (long) Math.ceil((double) requestSplitSizeInByte * rows / bytes));
            // Zero rows yields no split; the last range is cut off at rows.
            for (long start = 0; start < rows; start += step) {
                splits.add(new OdpsSourceSplit(
                        partition, start, Math.min(start + step, rows), session.getId()));
            }
        }
        return splits;
    }

    @Override
    public void handleSplitRequest(int subtaskId, @Nullable String requesterHostname) {
        // poll removes the head; in static mode a subtask only ever draws from its own list.
        OdpsSourceSplit split = assignedSplits.get(dynamicLoadBalance ? 0 : subtaskId).poll();
        if (split == null) {
            // An empty list tells the reader that nothing more will come.
            context.signalNoMoreSplits(subtaskId);
        } else {
            context.assignSplit(split, subtaskId);
        }
    }

    @Override
    public void addSplitsBack(List<OdpsSourceSplit> splits, int subtaskId) {
        // Prepended, so returned splits are handed out again before untouched ones; in static mode
        // they go to the returning subtask's list.
        assignedSplits.get(dynamicLoadBalance ? 0 : subtaskId).addAll(0, splits);
    }

    @Override
    public void addReader(int subtaskId) {
        // Readers ask for splits themselves.
    }

    @Override
    public BatchOdpsSplitEnumState snapshotState(long checkpointId) {
        List<LinkedList<OdpsSourceSplit>> copy = new ArrayList<>();
        // Copies each list, so later polls and prepends leave the snapshot unchanged.
        assignedSplits.forEach(list -> copy.add(new LinkedList<>(list)));
        return new BatchOdpsSplitEnumState(copy);
    }

    @Override
    public void close() {
    }
}
