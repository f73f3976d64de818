/*
 * Adds a mutable read cursor to a split. The cursor starts at the split's start offset, moves by
 * advanceCursor or setCurrentOffset, and replaces the start in getStartOffset and getSplitLength.
 * toSourceSplit freezes the cursor into a new plain split, and equals and hashCode use the cursor
 * instead of the original start.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.util.Objects;

/** A split that records the current reading position. */
public class OdpsSourceSplitState extends OdpsSourceSplit {

    private long currentOffset;

    public OdpsSourceSplitState(OdpsSourceSplit sourceSplit) {
        super(
                sourceSplit.getPartitionSpec(),
                sourceSplit.getStartOffset(),
                sourceSplit.getEndOffset(),
                sourceSplit.getSessionId());
        this.currentOffset = sourceSplit.getStartOffset();
    }

    @Override
    public long getStartOffset() {
        return this.currentOffset;
    }

    @Override
    public long getSplitLength() {
        // Remaining length: end 100 with the cursor at 40 gives 60.
        return (getEndOffset() - this.currentOffset);
    }

    public OdpsSourceSplit toSourceSplit() {
        // getStartOffset returns the cursor here, so the new split covers only the unread rest.
        return new OdpsSourceSplit(
                getPartitionSpec(), getStartOffset(), getEndOffset(), getSessionId());
    }

    public void setCurrentOffset(long currentOffset) {
        this.currentOffset = currentOffset;
    }

    public void advanceCursor() {
        // Moves one position per call, with no check against the end offset.
        this.currentOffset++;
    }

    public boolean isFinished() {
        // Exact equality: a cursor set beyond the end offset is never reported as finished.
        return this.currentOffset == this.getEndOffset();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OdpsSourceSplitState that = (OdpsSourceSplitState) o;
        return Objects.equals(getPartitionSpec(), that.getPartitionSpec())
                && currentOffset == that.currentOffset
                && getEndOffset() == that.getEndOffset()
                && Objects.equals(getSessionId(), that.getSessionId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                currentOffset, getEndOffset(), getPartitionSpec(), getSessionId());
    }
}
