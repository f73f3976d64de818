/*
 * Captures the streaming enumerator's state: queued split states with their read positions,
 * pending partition names, finished partition names and one offset. The collections are held by
 * reference, and StreamingOdpsSplitEnumStateSerializer writes and rebuilds them.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.util.Queue;
import java.util.Set;

/** Enumerator state for the streaming ODPS source. */
public class StreamingOdpsSplitEnumState {

    /**
     * These are split states, so each keeps its cursor; the serializer saves them through
     * getStartOffset, which returns that cursor.
     */
    private Queue<OdpsSourceSplitState> pendingSplits;
    private Queue<String> pendingPartitions;
    private Set<String> finishedPartitions;
    private long currentOffset;

    public StreamingOdpsSplitEnumState(
            Queue<OdpsSourceSplitState> pendingSplits,
            Queue<String> pendingPartitions,
            Set<String> finishedPartitions,
            long currentOffset) {
        this.pendingSplits = pendingSplits;
        this.pendingPartitions = pendingPartitions;
        this.finishedPartitions = finishedPartitions;
        this.currentOffset = currentOffset;
    }

    public Queue<String> getPendingPartitions() {
        return pendingPartitions;
    }

    public Set<String> getFinishedPartitions() {
        return finishedPartitions;
    }

    public Queue<OdpsSourceSplitState> getPendingSplits() {
        return pendingSplits;
    }

    public long getCurrentOffset() {
        return currentOffset;
    }
}
