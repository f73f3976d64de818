/*
 * A mutable, serializable holder, filled through setters, that describes one subtask's writes into
 * one session and travels in SinkTaskEvent's status list. Because the writer message is an
 * ordinary field, it must also serialize for the status to serialize. Fields stay null or zero
 * until set.
 */
package org.apache.flink.odps.sink.utils;

import com.aliyun.odps.table.write.WriterCommitMessage;

import java.io.Serializable;

/** What one subtask wrote into a session: the session, its partition, the row count and the writer's message. */
public class WriterStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String partitionSpec;
    private long totalRecords;
    private WriterCommitMessage writerMessage;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPartitionSpec() {
        return partitionSpec;
    }

    public void setPartitionSpec(String partitionSpec) {
        this.partitionSpec = partitionSpec;
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public WriterCommitMessage getWriterMessage() {
        return writerMessage;
    }

    public void setWriterMessage(WriterCommitMessage writerMessage) {
        this.writerMessage = writerMessage;
    }

    @Override
    public String toString() {
        // Leaves out the writer message.
        return "WriterStatus{session=" + sessionId + ", partition=" + partitionSpec + ", records=" + totalRecords + "}";
    }
}
