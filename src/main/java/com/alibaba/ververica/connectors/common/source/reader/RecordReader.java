package com.alibaba.ververica.connectors.common.source.reader;

import org.apache.flink.core.io.InputSplit;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;

/**
 * Reads the records of one split for {@link com.alibaba.ververica.connectors.common.source.AbstractParallelSource}.
 * The cursor is the reader's position, checkpointed by the source and given back with seek on restore.
 */
public interface RecordReader<T, CURSOR extends Serializable> extends Closeable {

    /** Binds the reader to its split; seek, if any, follows. */
    void open(InputSplit split) throws IOException;

    /** Moves to the next record; false when none is available now. */
    boolean next() throws IOException, InterruptedException;

    /** The record next() moved to; a new object per record. */
    T getMessage();

    /** True once no record will ever come again. */
    boolean isFinished();

    CURSOR getProgress();

    void seek(CURSOR cursor) throws IOException;
}
