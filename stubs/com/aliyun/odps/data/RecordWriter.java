// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import java.io.IOException;

public interface RecordWriter {
    void write(Record record) throws IOException;

    void close() throws IOException;
}
