// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.read;

import java.io.IOException;

/** Reads one input split of a read session, one batch at a time. */
public interface SplitReader<T> {
    /** Moves to the next batch; false at the end of the split. */
    boolean hasNext() throws IOException;

    /** The current batch, valid until the next hasNext() or close(). */
    T get();

    void close() throws IOException;
}
