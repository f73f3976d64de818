// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate names are accepted here, unlike the SDK, which rejects them.
 */
public class TableSchema implements Serializable {
    private final List<Column> columns = new ArrayList<>();
    private final List<Column> partitionColumns = new ArrayList<>();

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addPartitionColumn(Column column) {
        partitionColumns.add(column);
    }

    public List<Column> getColumns() {
        return new ArrayList<>(columns);
    }

    public List<Column> getPartitionColumns() {
        return new ArrayList<>(partitionColumns);
    }
}
