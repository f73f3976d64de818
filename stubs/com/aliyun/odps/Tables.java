// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.nio.file.Files;
import java.util.List;

/** Tables of the client's current schema (or the given one; null/"default" = default schema). */
public class Tables {
    private final Odps odps;

    Tables(Odps odps) {
        this.odps = odps;
    }

    public Table get(String project, String table) {
        return get(project, odps.getCurrentSchema(), table);
    }

    public Table get(String project, String schema, String table) {
        return new Table(odps, project, schema, table);
    }

    public boolean exists(String project, String table) {
        return Files.exists(get(project, table).dir());
    }

    public void create(String project, String table, TableSchema schema, boolean ifNotExists) throws OdpsException {
        create(project, table, schema, ifNotExists, null);
    }

    /** Creates a table; a non-empty primaryKey makes it a table that upsert sessions can write. */
    public void create(String project, String table, TableSchema schema, boolean ifNotExists, List<String> primaryKey)
            throws OdpsException {
        odps.getStore().createTable(get(project, table).dir(), schema, primaryKey, ifNotExists);
    }

    /** Deletes a table of the client's default project. */
    public void delete(String table, boolean ifExists) throws OdpsException {
        odps.getStore().deleteTable(get(odps.getDefaultProject(), table).dir(), ifExists);
    }

    public void delete(String table) throws OdpsException {
        delete(table, false);
    }
}
