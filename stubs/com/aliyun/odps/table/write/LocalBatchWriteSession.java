// Stand-in for the ODPS SDK (folder-backed fake, see stubs/): batch write session with an Arrow writer.
package com.aliyun.odps.table.write;

import com.aliyun.odps.Column;
import com.aliyun.odps.LocalStore;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.SessionStatus;
import com.aliyun.odps.table.TableIdentifier;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A session kept in root/.wsessions/id (target partition folder, staged files, upsert and commit markers), so it
 * can be reopened by id from any process. Writers stage rows; commit publishes them atomically once.
 */
public class LocalBatchWriteSession implements TableBatchWriteSession {
    private final LocalStore store;
    private final String id;
    private final Path dir;

    private LocalBatchWriteSession(LocalStore store, String id) {
        this.store = store;
        this.id = id;
        this.dir = store.root.resolve(".wsessions").resolve(id);
    }

    /** A new session on the partition (null or "" = table without partitions), which must exist. */
    public static LocalBatchWriteSession create(Odps odps, TableIdentifier table, String partition) throws IOException {
        LocalStore store = odps.getStore();
        Path tableDir = store.tableDir(table.getProject(), table.getSchema(), table.getTable());
        try {
            PartitionSpec spec = partition == null || partition.isEmpty() ? null : new PartitionSpec(partition);
            Path partDir = tableDir.resolve(LocalStore.partitionDir(LocalStore.meta(tableDir).schema, spec));
            if (!Files.isDirectory(partDir)) {
                throw new IOException("Partition not found: " + partition);
            }
            return create(store, partDir);
        } catch (com.aliyun.odps.OdpsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** A new session on an existing partition folder (also holds the tunnel's upload and upsert sessions). */
    public static LocalBatchWriteSession create(LocalStore store, Path partDir) throws IOException {
        LocalBatchWriteSession s = new LocalBatchWriteSession(store, UUID.randomUUID().toString());
        Files.createDirectories(s.dir);
        Files.write(s.dir.resolve("target"), partDir.toString().getBytes(StandardCharsets.UTF_8));
        return s;
    }

    public static LocalBatchWriteSession open(Odps odps, String sessionId) throws IOException {
        LocalBatchWriteSession s = new LocalBatchWriteSession(odps.getStore(), sessionId);
        if (!Files.exists(s.dir.resolve("target"))) {
            throw new IOException("Write session not found: " + sessionId);
        }
        return s;
    }

    private Path partDir() throws IOException {
        return Paths.get(new String(Files.readAllBytes(dir.resolve("target")), StandardCharsets.UTF_8));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SessionStatus getStatus() {
        return Files.exists(dir.resolve("committed")) ? SessionStatus.COMMITTED : SessionStatus.NORMAL;
    }

    /** Arrow schema of the data columns: BIGINT, INT, DOUBLE, FLOAT, BOOLEAN and STRING are supported. */
    public Schema arrowSchema() throws IOException {
        List<Field> fields = new ArrayList<>();
        try {
            for (Column c : LocalStore.meta(partDir().getParent()).schema.getColumns()) {
                fields.add(new Field(c.getName(), FieldType.nullable(arrowType(c)), null));
            }
        } catch (com.aliyun.odps.OdpsException e) {
            throw new IOException(e.getMessage(), e);
        }
        return new Schema(fields);
    }

    private static ArrowType arrowType(Column c) {
        switch (c.getTypeInfo().getOdpsType()) {
            case BIGINT: return new ArrowType.Int(64, true);
            case INT: return new ArrowType.Int(32, true);
            case DOUBLE: return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case FLOAT: return new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
            case BOOLEAN: return ArrowType.Bool.INSTANCE;
            case STRING: return ArrowType.Utf8.INSTANCE;
            default: throw new UnsupportedOperationException("Arrow write of " + c.getTypeInfo().getOdpsType());
        }
    }

    /** Writes Arrow batches (of {@link #arrowSchema()}) into a staged file of this session. */
    public ArrowWriter createArrowWriter() {
        return new ArrowWriter();
    }

    public class ArrowWriter {
        private final List<Object[]> rows = new ArrayList<>();

        public void write(VectorSchemaRoot batch) {
            for (int r = 0; r < batch.getRowCount(); r++) {
                Object[] row = new Object[batch.getFieldVectors().size()];
                for (int c = 0; c < row.length; c++) {
                    FieldVector v = batch.getVector(c);
                    Object o = v.isNull(r) ? null : v.getObject(r);
                    row[c] = o instanceof Text ? o.toString() : o;
                }
                rows.add(row);
            }
        }

        /** Stages the written rows; the message names them for the session's commit. */
        public WriterCommitMessage commit() throws IOException {
            return stage(UUID.randomUUID() + ".rows", rows);
        }
    }

    /** Stages rows in the session folder under the given name, replacing a file of that name. */
    public StagedFile stage(String file, List<Object[]> rows) throws IOException {
        LocalStore.write(dir.resolve(file), rows.toArray(new Object[0][]));
        return new StagedFile(file);
    }

    /** Stages upserts (data values, then true for a delete): this session then applies its rows by primary key. */
    public StagedFile stageUpserts(String file, List<Object[]> ops) throws IOException {
        Files.write(dir.resolve("upsert"), new byte[0]);
        return stage(file, ops);
    }

    /** The rows staged under the given name (none if nothing was). */
    public Object[][] staged(String file) throws IOException {
        return Files.exists(dir.resolve(file)) ? LocalStore.readRows(dir.resolve(file)) : new Object[0][];
    }

    /** A file of staged rows in the session folder. */
    public static class StagedFile implements WriterCommitMessage {
        public final String file;

        public StagedFile(String file) {
            this.file = file;
        }
    }

    /** Publishes the staged files of the messages under the store lock once; a committed session stays as it is. */
    @Override
    public void commit(WriterCommitMessage[] messages) throws IOException {
        try {
            store.locked(() -> {
                if (getStatus() == SessionStatus.COMMITTED) {
                    return null;
                }
                List<Object[]> rows = new ArrayList<>();
                for (WriterCommitMessage m : messages) {
                    for (Object[] row : LocalStore.readRows(dir.resolve(((StagedFile) m).file))) {
                        rows.add(row);
                    }
                }
                if (Files.exists(dir.resolve("upsert"))) {
                    store.upsert(partDir(), rows);
                } else {
                    store.commit(partDir(), rows);
                }
                Files.createFile(dir.resolve("committed"));
                return null;
            });
        } catch (com.aliyun.odps.OdpsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
