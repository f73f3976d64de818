/*
 * Carries the coordinator's answer to a write subtask as flat fields written only through the
 * nested Builder. As in SinkTaskEvent, the Builder fills one instance and build returns that
 * instance, so later builder calls still modify it. The set flags tell the subtask which kind of
 * acknowledgement it holds, while partition and sessionId name the session handed out.
 */
package org.apache.flink.odps.sink.event;

import org.apache.flink.runtime.operators.coordination.OperatorEvent;

/** Reply of the coordinator to write subtasks: a session, a commit, an end-input or checkpoint acknowledgement. */
public class TaskAckEvent implements OperatorEvent {
    private static final long serialVersionUID = 1L;

    private long checkpointId;
    private boolean bootstrap;
    private boolean committed;
    private boolean endInput;
    /**
     * Exposed as isCheckpoint and printed as checkpointAck in toString.
     */
    private boolean checkpoint;
    private String partition;
    /**
     * Null unless the builder's sessionId was called.
     */
    private String sessionId;

    public static Builder builder() {
        return new Builder();
    }

    public long getCheckpointId() {
        return checkpointId;
    }

    public String getPartition() {
        return partition;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    public boolean isCheckpoint() {
        return checkpoint;
    }

    public boolean isEndInput() {
        return endInput;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public String toString() {
        return "TaskAckEvent{checkpoint=" + checkpointId + ", bootstrap=" + bootstrap + ", committed=" + committed
                + ", endInput=" + endInput + ", checkpointAck=" + checkpoint + ", partition=" + partition
                + ", session=" + sessionId + "}";
    }

    /** Builder; unset flags are false, partition and session null. */
    public static class Builder {
        /**
         * Filled in place by each setter and returned as is by build.
         */
        private final TaskAckEvent e = new TaskAckEvent();

        public Builder checkpointId(long v) {
            e.checkpointId = v;
            return this;
        }

        public Builder bootstrap(boolean v) {
            e.bootstrap = v;
            return this;
        }

        public Builder committed(boolean v) {
            e.committed = v;
            return this;
        }

        public Builder endInput(boolean v) {
            e.endInput = v;
            return this;
        }

        public Builder partition(String v) {
            e.partition = v;
            return this;
        }

        /**
         * Sets the checkpoint flag, not the checkpoint id, which checkpointId sets.
         */
        public Builder checkpoint(boolean v) {
            e.checkpoint = v;
            return this;
        }

        public Builder sessionId(String v) {
            e.sessionId = v;
            return this;
        }

        public TaskAckEvent build() {
            return e;
        }
    }
}
