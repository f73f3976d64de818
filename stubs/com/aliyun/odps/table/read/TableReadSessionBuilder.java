// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.read;

import com.aliyun.odps.Column;
import com.aliyun.odps.LocalStore;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.TableIdentifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Builds a read session over the required columns of the required partitions (none: all). */
public class TableReadSessionBuilder {
    private final Odps odps;
    private TableIdentifier identifier;
    private List<String> dataColumns = new ArrayList<>();
    private List<String> partitionColumns = new ArrayList<>();
    private List<PartitionSpec> partitions = new ArrayList<>();
    private long splitBytes = -1;
    private String sessionId;

    public TableReadSessionBuilder(Odps odps) {
        this.odps = odps;
    }

    public TableReadSessionBuilder identifier(TableIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public TableReadSessionBuilder requiredDataColumns(List<String> columns) {
        this.dataColumns = columns;
        return this;
    }

    public TableReadSessionBuilder requiredPartitionColumns(List<String> columns) {
        this.partitionColumns = columns;
        return this;
    }

    public TableReadSessionBuilder requiredPartitions(List<PartitionSpec> partitions) {
        this.partitions = partitions;
        return this;
    }

    /** Input splits of about this many bytes each (unset: one split of all rows). */
    public TableReadSessionBuilder splitByByteSize(long bytes) {
        this.splitBytes = bytes;
        return this;
    }

    /** Re-attach to an existing session instead of creating one. */
    public TableReadSessionBuilder withSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /** Freezes the row files of the partitions; the session is kept in root/.sessions/id. */
    public TableBatchReadSession buildBatchReadSession() throws IOException {
        LocalStore store = odps.getStore();
        if (sessionId != null) {
            return (TableBatchReadSession) LocalStore.read(store.root.resolve(".sessions").resolve(sessionId));
        }
        try {
            Path tableDir = store.tableDir(identifier.getProject(), identifier.getSchema(), identifier.getTable());
            LocalStore.Meta meta = LocalStore.meta(tableDir);
            List<Path> dirs = new ArrayList<>();
            if (partitions.isEmpty()) {
                dirs.addAll(LocalStore.partitionDirs(tableDir));
            }
            for (PartitionSpec spec : partitions) {
                dirs.add(tableDir.resolve(LocalStore.partitionDir(meta.schema, spec)));
            }
            List<List<String>> files = new ArrayList<>();
            store.locked(() -> {
                for (Path dir : dirs) {
                    files.add(LocalStore.rowFiles(dir));
                }
                return null;
            });
            // The session is put together in-process from the table folder's row files, whereas
            // the SDK requests a read session from the storage service.
            TableBatchReadSession session = new TableBatchReadSession(UUID.randomUUID().toString(),
                    meta.schema.getColumns(), columns(meta.schema.getColumns(), dataColumns),
                    columns(meta.schema.getPartitionColumns(), partitionColumns), dirs, files, splitBytes);
            Path file = store.root.resolve(".sessions").resolve(session.getId());
            Files.createDirectories(file.getParent());
            LocalStore.write(file, session);
            return session;
        } catch (OdpsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static List<Column> columns(List<Column> all, List<String> names) throws OdpsException {
        List<Column> out = new ArrayList<>();
        for (String name : names) {
            Column found = null;
            for (Column c : all) {
                found = c.getName().equalsIgnoreCase(name) ? c : found;
            }
            if (found == null) {
                throw new OdpsException("Column not found: " + name);
            }
            out.add(found);
        }
        return out;
    }
}
