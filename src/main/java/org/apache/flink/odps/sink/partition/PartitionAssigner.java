package org.apache.flink.odps.sink.partition;

import org.apache.flink.streaming.api.functions.sink.SinkFunction;

import java.io.Serializable;

/** Names the partition a value is written to. */
@FunctionalInterface
public interface PartitionAssigner<T> extends Serializable {

    /**
     * Returns the partition spec of the value, e.g. "ds=20240101,hh=01"; null or "" means the
     * table has no partition. The context may be null.
     */
    String getPartitionSpec(T value, SinkFunction.Context context);
}
