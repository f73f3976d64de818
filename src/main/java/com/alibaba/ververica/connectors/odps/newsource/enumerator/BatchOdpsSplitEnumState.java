/*
 * Holds, for each reader index, the ordered list of splits assigned to it. The list is kept and
 * returned by reference, and BatchOdpsSplitEnumStateSerializer writes and rebuilds it.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;

import java.util.LinkedList;
import java.util.List;

/** Enumerator state holding the splits assigned to each reader. */
public class BatchOdpsSplitEnumState {

    /**
     * The outer position is the reader slot the serializer loops over, and each inner list keeps
     * its splits in order.
     */
    private final List<LinkedList<OdpsSourceSplit>> assignedSplits;

    public BatchOdpsSplitEnumState(List<LinkedList<OdpsSourceSplit>> assignedSplits) {
        this.assignedSplits = assignedSplits;
    }

    public List<LinkedList<OdpsSourceSplit>> getAssignedSplits() {
        return assignedSplits;
    }
}
