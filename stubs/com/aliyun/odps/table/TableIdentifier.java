// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table;

import java.io.Serializable;
import java.util.Objects;

public class TableIdentifier implements Serializable {
    private final String project;
    private final String schema;
    private final String table;

    private TableIdentifier(String project, String schema, String table) {
        this.project = project;
        this.schema = schema;
        this.table = table;
    }

    public static TableIdentifier of(String project, String table) {
        return new TableIdentifier(project, "default", table);
    }

    public static TableIdentifier of(String project, String schema, String table) {
        return new TableIdentifier(project, schema, table);
    }

    public String getProject() {
        return project;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TableIdentifier)) {
            return false;
        }
        TableIdentifier t = (TableIdentifier) o;
        return Objects.equals(project, t.project) && Objects.equals(schema, t.schema) && Objects.equals(table, t.table);
    }

    public int hashCode() {
        return Objects.hash(project, schema, table);
    }

    public String toString() {
        return project + "." + schema + "." + table;
    }
}
