// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table;

public enum SessionStatus {
    NORMAL, COMMITTED
}
