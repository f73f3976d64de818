package org.apache.flink.odps.sink.common;

/** How written rows apply to the table. */
public enum WriteOperationType {
    INSERT,
    UPSERT
}
