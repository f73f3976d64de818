// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.IOException;

public interface RecordReader {
    /** Next record, null at the end. */
    Record read() throws IOException;

    void close() throws IOException;
}
