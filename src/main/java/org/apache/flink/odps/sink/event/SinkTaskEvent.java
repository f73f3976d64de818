/*
 * Carries a write subtask's report to the coordinator as a flat set of fields that only the nested
 * Builder writes; the event itself has getters and no setters. The Builder writes straight into a
 * single instance and build hands out that same instance, so builder calls made after build still
 * change the event already returned. Which flags and fields are set decides what the event means
 * to the coordinator. The getters return the stored status list itself, not a copy.
 */
package org.apache.flink.odps.sink.event;

import org.apache.flink.odps.sink.utils.WriterStatus;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;

import java.util.List;

/** Event from a write subtask to the coordinator: a session request, a commit report, end of input or a checkpoint. */
public class SinkTaskEvent implements OperatorEvent {
    /**
     * Fixed so that an event serialized by the subtask and read by the coordinator match while the
     * field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    private int taskID;
    private long checkpointID;
    private boolean bootstrap;
    private boolean endInput;
    /**
     * Set through the builder's requiredPartition, not a method named after the field.
     */
    private String partitionSpec;
    /**
     * Set through writeStatus; stays null when the builder never calls it.
     */
    private List<WriterStatus> writerStatuses;
    private boolean writeSuccess;
    private boolean checkpointSuccess;

    public static Builder builder() {
        return new Builder();
    }

    public int getTaskID() {
        return taskID;
    }

    public long getCheckpointID() {
        return checkpointID;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    public boolean isEndInput() {
        return endInput;
    }

    public String getPartitionSpec() {
        return partitionSpec;
    }

    public List<WriterStatus> getWriterStatuses() {
        return writerStatuses;
    }

    public boolean isWriteSuccess() {
        return writeSuccess;
    }

    public boolean isCheckpointSuccess() {
        return checkpointSuccess;
    }

    @Override
    public String toString() {
        // Statuses print through WriterStatus.toString, which leaves out each writer message.
        return "SinkTaskEvent{task=" + taskID + ", checkpoint=" + checkpointID + ", bootstrap=" + bootstrap
                + ", endInput=" + endInput + ", partition=" + partitionSpec + ", statuses=" + writerStatuses
                + ", writeSuccess=" + writeSuccess + ", checkpointSuccess=" + checkpointSuccess + "}";
    }

    /** Builder; unset flags are false and the status list is null. */
    public static class Builder {
        /**
         * The one event this builder fills; each setter mutates it in place.
         */
        private final SinkTaskEvent e = new SinkTaskEvent();

        public Builder taskID(int v) {
            e.taskID = v;
            return this;
        }

        public Builder checkpointID(long v) {
            e.checkpointID = v;
            return this;
        }

        public Builder bootstrap(boolean v) {
            e.bootstrap = v;
            return this;
        }

        public Builder endInput(boolean v) {
            e.endInput = v;
            return this;
        }

        public Builder requiredPartition(String v) {
            e.partitionSpec = v;
            return this;
        }

        public Builder writeStatus(List<WriterStatus> v) {
            e.writerStatuses = v;
            return this;
        }

        public Builder writeSuccess(boolean v) {
            e.writeSuccess = v;
            return this;
        }

        public Builder checkpointSuccess(boolean v) {
            e.checkpointSuccess = v;
            return this;
        }

        /**
         * Every call returns the same object, so one builder yields one event.
         */
        public SinkTaskEvent build() {
            return e;
        }
    }
}
