/*
 * Resolves once, for each partition key of the schema, whether its value is fixed by the static
 * partition string or must be read from the input row. It keeps either a value or a field getter
 * at that key's index. getPartitionSpec then joins key=value pairs in the schema's key order for
 * each row, putting defaultValue in place of a null or empty field. A partition column missing
 * from the row type makes construction fail with IllegalArgumentException.
 */
package org.apache.flink.odps.sink.partition;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.DataSchema;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;

import java.util.List;

/** Computes the partition spec of a row: the static spec's values, then the row's partition column values. */
public class PartitionComputer {
    private final List<String> keys;
    /**
     * For each index exactly one of staticValues[i] and getters[i] is set; a null static value
     * means the getter is used.
     */
    private final String[] staticValues;
    private final RowData.FieldGetter[] getters;
    private final String defaultValue;

    private PartitionComputer(DataSchema schema, RowType rowType, String staticPartition, String defaultValue) {
        this.keys = schema.getPartitionKeys();
        this.defaultValue = defaultValue;
        // A null or blank static string yields an empty spec, so every key comes from the row.
        PartitionSpec spec = staticPartition == null || staticPartition.trim().isEmpty()
                ? new PartitionSpec() : new PartitionSpec(staticPartition);
        staticValues = new String[keys.size()];
        getters = new RowData.FieldGetter[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            staticValues[i] = spec.get(keys.get(i));
            if (staticValues[i] == null) {
                // Only keys missing from the static spec need a row column, so only those can make
                // construction fail.
                int index = indexOf(rowType, keys.get(i));
                getters[i] = RowData.createFieldGetter(rowType.getTypeAt(index), index);
            }
        }
    }

    public static PartitionComputer instance(
            DataSchema dataSchema, RowType rowType, String staticPartition, String defaultValue) {
        return new PartitionComputer(dataSchema, rowType, staticPartition, defaultValue);
    }

    /** "k1=v1,k2=v2" in partition column order; "" for a table without partitions. */
    public String getPartitionSpec(RowData row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String value = staticValues[i];
            if (value == null) {
                Object field = getters[i].getFieldOrNull(row);
                // Example: keys ds and hh, static "ds=a" and a row whose hh is 01 give
                // "ds=a,hh=01"; an empty hh gives "ds=a,hh=" followed by defaultValue, and a null
                // defaultValue is appended as the text null.
                value = field == null || field.toString().isEmpty() ? defaultValue : field.toString();
            }
            // With no partition keys the loop never runs and the result is "".
            sb.append(i > 0 ? "," : "").append(keys.get(i)).append('=').append(value);
        }
        return sb.toString();
    }

    /** Index of the named field (case-insensitive). */
    public static int indexOf(RowType rowType, String name) {
        List<String> names = rowType.getFieldNames();
        for (int i = 0; i < names.size(); i++) {
            // The first name matching regardless of case wins.
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Column " + name + " is not in the input row " + rowType);
    }
}
