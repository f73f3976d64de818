// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import com.aliyun.odps.Column;

public interface Record {
    Column[] getColumns();

    int getColumnCount();

    void set(int idx, Object value);

    Object get(int idx);

    /** Sets a column by name (case-insensitive); IllegalArgumentException for an unknown name. */
    void set(String columnName, Object value);

    Object get(String columnName);

    Object[] toArray();
}
