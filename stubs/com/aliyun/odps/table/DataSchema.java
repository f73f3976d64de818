// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table;

import com.aliyun.odps.Column;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Columns (data columns, then partition columns) and the partition keys of a table. */
public class DataSchema implements Serializable {
    private final ArrayList<Column> columns;
    private final ArrayList<String> partitionKeys;

    public DataSchema(List<Column> columns, List<String> partitionKeys) {
        this.columns = new ArrayList<>(columns);
        this.partitionKeys = new ArrayList<>(partitionKeys);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<String> getPartitionKeys() {
        return partitionKeys;
    }
}
