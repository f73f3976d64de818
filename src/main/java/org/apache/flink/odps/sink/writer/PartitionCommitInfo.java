/*
 * An immutable record of one upload into a session for a checkpoint: every field is final, set by
 * the single constructor and read through getters. It holds the same session, partition, row count
 * and writer message as WriterStatus, plus the checkpoint id the upload belongs to.
 */
package org.apache.flink.odps.sink.writer;

import com.aliyun.odps.table.write.WriterCommitMessage;

/** Result of uploading a bucket's files into a session for a checkpoint. */
public class PartitionCommitInfo {
    /**
     * The checkpoint during which the data was uploaded.
     */
    private final long checkpointId;
    private final String sessionId;
    private final String partitionSpec;
    private final long totalRecords;
    /**
     * Kept exactly as passed, including null.
     */
    private final WriterCommitMessage writerMessage;

    public PartitionCommitInfo(
            long checkpointId, String sessionId, String partitionSpec, long totalRecords, WriterCommitMessage writerMessage) {
        this.checkpointId = checkpointId;
        this.sessionId = sessionId;
        this.partitionSpec = partitionSpec;
        this.totalRecords = totalRecords;
        this.writerMessage = writerMessage;
    }

    public long getCheckpointId() {
        return checkpointId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPartitionSpec() {
        return partitionSpec;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public WriterCommitMessage getWriterMessage() {
        return writerMessage;
    }
}
