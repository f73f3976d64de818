// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.read;

import java.io.Serializable;

/** Rows [rowStart, rowStart + rowCount) of a read session. */
public class InputSplit implements Serializable {
    private final long rowStart;
    private final long rowCount;

    public InputSplit(long rowStart, long rowCount) {
        this.rowStart = rowStart;
        this.rowCount = rowCount;
    }

    public long getRowStart() {
        return rowStart;
    }

    public long getRowCount() {
        return rowCount;
    }
}
