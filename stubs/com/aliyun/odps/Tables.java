// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    public void delete(String project, String table, boolean ifExists) throws OdpsException {
        odps.getStore().deleteTable(get(project, table).dir(), ifExists);
    }

    /** Tables of the project in the client's current schema, by name. */
    public Iterator<Table> iterator(String project) {
        String schema = odps.getCurrentSchema();
        String prefix = schema == null || schema.isEmpty() || "default".equalsIgnoreCase(schema)
                ? "" : schema.toLowerCase() + ".";
        Path dir = odps.getStore().root.resolve(project.toLowerCase());
        if (!Files.isDirectory(dir)) {
            return java.util.Collections.emptyIterator();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.startsWith(prefix) && !n.startsWith(".")
                    && n.indexOf('.', prefix.length()) < 0).sorted()
                    .map(n -> get(project, n.substring(prefix.length()))).collect(Collectors.toList()).iterator();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
