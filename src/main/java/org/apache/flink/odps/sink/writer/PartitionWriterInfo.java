package org.apache.flink.odps.sink.writer;

/** The write session the coordinator handed out for a partition in a checkpoint round. */
public class PartitionWriterInfo {
    private final long checkpointId;
    private final String sessionId;
    private final String partition;

    public PartitionWriterInfo(long checkpointId, String sessionId, String partition) {
        this.checkpointId = checkpointId;
        this.sessionId = sessionId;
        this.partition = partition;
    }

    public long getCheckpointId() {
        return checkpointId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPartition() {
        return partition;
    }
}
