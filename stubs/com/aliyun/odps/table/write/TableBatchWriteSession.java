// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.write;

import com.aliyun.odps.table.SessionStatus;

import java.io.IOException;

public interface TableBatchWriteSession {
    String getId();

    SessionStatus getStatus() throws IOException;

    /** Publishes the data of all messages into the session's table/partition at once. */
    void commit(WriterCommitMessage[] messages) throws IOException;
}
