// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

public interface Struct {
    int getFieldCount();

    Object getFieldValue(int idx);
}
