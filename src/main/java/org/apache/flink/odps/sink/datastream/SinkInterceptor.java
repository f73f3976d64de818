package org.apache.flink.odps.sink.datastream;

import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;

import java.io.Serializable;

/**
 * Hooks around the writes and checkpoints of a dynamic-partition sink. A false filter drops the
 * record, or skips the flush of that checkpoint. The snapshot context is null on close.
 */
public interface SinkInterceptor extends Serializable {

    default void beforeInvoke(Object value, SinkFunction.Context context) throws Exception {}

    default boolean invokeFilter(Object value, SinkFunction.Context context) throws Exception {
        return true;
    }

    default void afterInvoke(Object value, SinkFunction.Context context) throws Exception {}

    default void beforeCheckpoint(FunctionSnapshotContext context) throws Exception {}

    default boolean checkpointFilter(FunctionSnapshotContext context) throws Exception {
        return true;
    }

    default void afterCheckpoint(FunctionSnapshotContext context) throws Exception {}
}
