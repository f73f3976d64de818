package org.apache.flink.odps.sink.writer;

import com.aliyun.odps.data.Record;

import java.io.IOException;

/** Writes records into one session of a table (partition). */
public interface OdpsRecordWriter {

    void addElement(Record record) throws IOException;

    /** Sends the buffered records to the session without making them visible. */
    void flush() throws IOException;

    /** Makes the flushed records visible. */
    void commit() throws IOException;

    String getSessionId();

    /** Flushes and commits; the argument is not used. */
    default void finish(long checkpointId) throws IOException {
        flush();
        commit();
    }
}
