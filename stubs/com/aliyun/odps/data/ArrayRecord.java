// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.data;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Only generic, string, JSON and complex getters are offered; the SDK's ArrayRecord also has typed
 * ones such as getBigint and getDatetime.
 */
public class ArrayRecord implements Record {
    private final Column[] columns;
    private final Object[] values;

    public ArrayRecord(Column[] columns) {
        this(columns, new Object[columns.length]);
    }

    public ArrayRecord(Column[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /** Empty record over the schema's data columns. */
    public ArrayRecord(TableSchema schema) {
        this(schema.getColumns().toArray(new Column[0]));
    }

    private int index(String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No such column: " + name);
    }

    public Column[] getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public void set(int idx, Object value) {
        values[idx] = value;
    }

    public Object get(int idx) {
        return values[idx];
    }

    public void set(String columnName, Object value) {
        values[index(columnName)] = value;
    }

    public Object get(String columnName) {
        return values[index(columnName)];
    }

    public Object[] toArray() {
        return values;
    }

    public String getString(int idx) {
        Object v = values[idx];
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
    }

    public String getString(String columnName) {
        return getString(index(columnName));
    }

    public JsonValue getJsonValue(int idx) {
        Object v = values[idx];
        return v == null || v instanceof JsonValue ? (JsonValue) v : new SimpleJsonValue(v.toString());
    }

    public JsonValue getJsonValue(String columnName) {
        return getJsonValue(index(columnName));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getArray(int idx) {
        return (List<T>) values[idx];
    }

    public <T> List<T> getArray(String columnName) {
        return getArray(index(columnName));
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(int idx) {
        return (Map<K, V>) values[idx];
    }

    public <K, V> Map<K, V> getMap(String columnName) {
        return getMap(index(columnName));
    }

    public Struct getStruct(int idx) {
        return (Struct) values[idx];
    }

    public Struct getStruct(String columnName) {
        return getStruct(index(columnName));
    }
}
