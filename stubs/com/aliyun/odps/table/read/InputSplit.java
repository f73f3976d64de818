// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.read;

import java.io.Serializable;

/** Rows [rowStart, rowStart + rowCount) of a read session. */
public class InputSplit implements Serializable {
    private final String sessionId;
    private final long rowStart;
    private final long rowCount;

    public InputSplit(String sessionId, long rowStart, long rowCount) {
        this.sessionId = sessionId;
        this.rowStart = rowStart;
        this.rowCount = rowCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getRowStart() {
        return rowStart;
    }

    public long getRowCount() {
        return rowCount;
    }
}
