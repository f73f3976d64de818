/*
 * Hands out row-range splits of a fixed list of partitions to readers that ask for them, for a
 * bounded read. Requests wait in waitingReaders and are served by assignSplits, which pulls from
 * nextSplit. nextSplit cuts the head partition only when no cut split is left, opening its
 * download session to learn the row count and stamping each split with that session's id. Splits
 * given back by a failed reader return to the front of the queue. snapshotState saves the split
 * queue, the partition queue and the cut partitions, and the restoring constructor rebuilds its
 * queues from them.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.tunnel.TableTunnel.DownloadSession;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;

/**
 * Reads the given partitions once, in list order. A partition is cut when its turn comes, into up
 * to one row range per reader, all in the partition's download session.
 */
public class StaticOdpsSplitEnumerator
        implements SplitEnumerator<OdpsSourceSplit, StreamingOdpsSplitEnumState> {

    protected final SplitEnumeratorContext<OdpsSourceSplit> context;
    protected final OdpsConf odpsConf;
    protected final String odpsTable;
    /**
     * Cut splits not yet assigned, in hand-out order.
     */
    private final ArrayDeque<OdpsSourceSplitState> pendingSplits;
    /**
     * Partitions not yet cut, head first; the head is polled only after all of its splits are
     * queued.
     */
    protected final ArrayDeque<String> pendingPartitions;
    /**
     * Partitions already cut into splits, recorded when cut, not when their rows are read.
     */
    protected final Set<String> finishedPartitions;
    /** Readers that asked while no split was left. */
    private final Set<Integer> waitingReaders = new LinkedHashSet<>();

    public StaticOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            List<String> prunedPartitions) {
        // A fresh start: no splits cut, every pruned partition pending and none finished.
        this(context, odpsConf, odpsTable, prunedPartitions, new StreamingOdpsSplitEnumState(
                new ArrayDeque<>(), new ArrayDeque<>(prunedPartitions), new HashSet<>(), 0));
    }

    public StaticOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            List<String> prunedPartitions,
            StreamingOdpsSplitEnumState state) {
        this.context = context;
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        // The queues are copied, so later assignments do not change the state object passed in.
        this.pendingSplits = new ArrayDeque<>(state.getPendingSplits());
        this.pendingPartitions = new ArrayDeque<>(state.getPendingPartitions());
        this.finishedPartitions = new HashSet<>(state.getFinishedPartitions());
    }

    @Override
    public void start() {
    }

    @Override
    public void handleSplitRequest(int subtaskId, @Nullable String requesterHostname) {
        // A set, so a reader asking twice before it is served is queued once; LinkedHashSet keeps
        // request order.
        waitingReaders.add(subtaskId);
        assignSplits();
    }

    protected void assignSplits() {
        // An explicit iterator lets served and unregistered readers be removed during the walk.
        Iterator<Integer> readers = waitingReaders.iterator();
        while (readers.hasNext()) {
            int subtask = readers.next();
            // A reader that is no longer registered is dropped without being given a split.
            if (!context.registeredReaders().containsKey(subtask)) {
                readers.remove();
                continue;
            }
            OdpsSourceSplit split = nextSplit();
            if (split != null) {
                context.assignSplit(split, subtask);
            } else if (bounded()) {
                context.signalNoMoreSplits(subtask);
            } else {
                // Nothing is left, so the rest stay waiting; the later readers would get nothing
                // either.
                return;
            }
            // Reached only after a split was assigned or the end was signalled, so no reader is
            // served twice.
            readers.remove();
        }
    }

    /** Whether readers are told there are no more splits once all are handed out. */
    protected boolean bounded() {
        return true;
    }

    private OdpsSourceSplit nextSplit() {
        // Loops because a partition with zero rows yields no split; it is marked as cut and the
        // next partition is tried.
        while (pendingSplits.isEmpty() && !pendingPartitions.isEmpty()) {
            String partition = pendingPartitions.peek();
            DownloadSession session = OdpsMetadataProvider.getDownloadSession(
                    OdpsUtils.createTableTunnel(odpsConf), odpsConf.getProject(), odpsTable, partition);
            long rows = session.getRecordCount();
            // Ceiling of rows over parallelism, at least 1. Example: 10 rows at parallelism 4
            // gives step 3 and ranges [0,3) [3,6) [6,9) [9,10); 0 rows gives step 1 and no range.
            long step = Math.max(1, (rows + context.currentParallelism() - 1) / context.currentParallelism());
            for (long start = 0; start < rows; start += step) {
                pendingSplits.add(new OdpsSourceSplitState(new OdpsSourceSplit(
                        partition, start, Math.min(start + step, rows), session.getId())));
            }
            // Polled after the splits are queued, so if opening the session throws, the partition
            // stays at the head and is cut on the next call.
            finishedPartitions.add(pendingPartitions.poll());
        }
        OdpsSourceSplitState split = pendingSplits.poll();
        // Null only when both the split queue and the partition queue are empty.
        return split == null ? null : split.toSourceSplit();
    }

    @Override
    public void addSplitsBack(List<OdpsSourceSplit> splits, int subtaskId) {
        // Walks backwards with addFirst so the returned splits keep their list order at the head:
        // [a, b] pushes b, then a. They are handed out on the next request.
        for (int i = splits.size() - 1; i >= 0; i--) {
            pendingSplits.addFirst(new OdpsSourceSplitState(splits.get(i)));
        }
    }

    @Override
    public void addReader(int subtaskId) {
        // Readers ask for splits themselves.
    }

    @Override
    public StreamingOdpsSplitEnumState snapshotState(long checkpointId) {
        // Copies, so the snapshot is not changed by assignments after it is taken.
        return new StreamingOdpsSplitEnumState(
                new ArrayDeque<>(pendingSplits),
                new ArrayDeque<>(pendingPartitions),
                new HashSet<>(finishedPartitions),
                0);
    }

    @Override
    public void close() {
    }
}
