/*
 * Describes a range of one partition, from a start offset up to an end offset, tagged with a
 * session id, in final fields. Its toString text also serves as the split id, so splits with equal
 * fields share an id, and equals and hashCode compare the same four fields. OdpsSourceSplitState
 * overrides getStartOffset, which changes what the serializer writes but not toString or equals,
 * since those read the field.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.io.Serializable;
import java.util.Objects;

import org.apache.flink.api.connector.source.SourceSplit;

/** A split covering the offset range [startOffset, endOffset) of one partition. */
public class OdpsSourceSplit implements SourceSplit, Serializable {

    private static final long serialVersionUID = 1L;

    private final String partitionSpec;
    private final long startOffset;
    private final long endOffset;
    private final String sessionId;

    public OdpsSourceSplit(
            String partitionSpec, long offset, long endOffset, String sessionIdentifier) {
        this.partitionSpec = partitionSpec;
        this.startOffset = offset;
        this.endOffset = endOffset;
        this.sessionId = sessionIdentifier;
    }

    @Override
    public String splitId() {
        // The id is built from all four fields, so any change to toString also changes split ids.
        return toString();
    }

    public String getPartitionSpec() {
        return partitionSpec;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public long getSplitLength() {
        // A plain difference: start 10 and end 25 give 15. Nothing clamps it, so an end below the
        // start gives a negative length.
        return (endOffset - startOffset);
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        // Reads the startOffset field directly, so a subclass override of getStartOffset does not
        // change this text or the split id.
        return "OdpsSourceSplit{"
                + "partitionSpec='"
                + partitionSpec
                + '\''
                + ", startOffset="
                + startOffset
                + ", endOffset="
                + endOffset
                + ", sessionId="
                + sessionId
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OdpsSourceSplit that = (OdpsSourceSplit) o;
        return startOffset == that.startOffset
                && endOffset == that.endOffset
                && Objects.equals(partitionSpec, that.partitionSpec)
                && Objects.equals(sessionId, that.sessionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partitionSpec, startOffset, endOffset, sessionId);
    }
}
