// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.tunnel;

import com.aliyun.odps.Column;
import com.aliyun.odps.LocalStore;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.table.write.LocalBatchWriteSession;
import com.aliyun.odps.table.write.WriterCommitMessage;
import com.aliyun.odps.tunnel.io.CompressOption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Sessions that read and write the rows of a table (partition) in the client's warehouse folder. */
public class TableTunnel {
    private final Configuration config;

    public TableTunnel(Odps odps) {
        this.config = new Configuration(odps);
    }

    /** Accepted and ignored: data always lives in the client's folder. */
    public void setEndpoint(String endpoint) {
    }

    public Configuration getConfig() {
        return config;
    }

    public static class Configuration {
        private final Odps odps;
        private String quotaName;

        Configuration(Odps odps) {
            this.odps = odps;
        }

        public Odps getOdps() {
            return odps;
        }

        /**
         * The quota is only stored and reported back through DownloadSession.getQuotaName; nothing
         * here is limited or routed by it, whereas in the SDK it selects the tunnel quota used.
         */
        public void setQuotaName(String quotaName) {
            this.quotaName = quotaName;
        }
    }

    private LocalStore store() {
        return config.odps.getStore();
    }

    /** A resolved table (partition): its folders, schema and primary key. */
    private static class Target {
        Path partDir;
        TableSchema schema;
        List<String> primaryKey;

        Column[] columns() {
            return schema.getColumns().toArray(new Column[0]);
        }
    }

    private Target target(String project, String schema, String table, PartitionSpec spec, boolean create)
            throws TunnelException {
        try {
            Target t = new Target();
            Path tableDir = store().tableDir(project, schema, table);
            LocalStore.Meta meta = LocalStore.meta(tableDir);
            t.schema = meta.schema;
            t.primaryKey = meta.primaryKey;
            t.partDir = tableDir.resolve(LocalStore.partitionDir(meta.schema, spec));
            if (!Files.isDirectory(t.partDir)) {
                if (!create) {
                    throw new TunnelException("NoSuchPartition", "Partition not found: " + spec);
                }
                config.odps.tables().get(project, schema, table).createPartition(spec, true);
            }
            return t;
        } catch (TunnelException e) {
            throw e;
        } catch (OdpsException e) {
            throw new TunnelException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ download

    public DownloadSession createDownloadSession(String project, String table) throws TunnelException {
        return createDownloadSession(project, table, null);
    }

    /** Freezes the partition's committed row files; the session is kept in root/.sessions/id. */
    public DownloadSession createDownloadSession(String project, String table, PartitionSpec spec)
            throws TunnelException {
        Target t = target(project, config.odps.getCurrentSchema(), table, spec, false);
        String id = UUID.randomUUID().toString();
        try {
            List<String> lines = new ArrayList<>();
            lines.add(t.partDir.toString());
            store().locked(() -> lines.addAll(LocalStore.rowFiles(t.partDir)));
            Path file = store().root.resolve(".sessions").resolve(id);
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException | OdpsException e) {
            throw new TunnelException(e.getMessage(), e);
        }
        return getDownloadSession(project, table, spec, id);
    }

    public DownloadSession getDownloadSession(String project, String table, String id) throws TunnelException {
        return getDownloadSession(project, table, null, id);
    }

    public DownloadSession getDownloadSession(String project, String table, PartitionSpec spec, String id)
            throws TunnelException {
        Target t = target(project, config.odps.getCurrentSchema(), table, spec, false);
        try {
            List<String> lines = Files.readAllLines(store().root.resolve(".sessions").resolve(id), StandardCharsets.UTF_8);
            if (!lines.get(0).equals(t.partDir.toString())) {
                throw new TunnelException("Download session " + id + " belongs to " + lines.get(0));
            }
            return new DownloadSession(id, t, lines.subList(1, lines.size()), config.quotaName);
        } catch (IOException e) {
            throw new TunnelException("Download session not found: " + id, e);
        }
    }

    /**
     * NORMAL is the only state here, and getStatus always reports it; the SDK's enum has more
     * states, and there a session's status comes from the service.
     */
    public enum DownloadStatus { NORMAL }

    public static class DownloadSession {
        private final String id;
        private final Target target;
        private final List<String> files;
        private final String quotaName;
        private final long recordCount;

        DownloadSession(String id, Target target, List<String> files, String quotaName) {
            this.id = id;
            this.target = target;
            this.files = files;
            this.quotaName = quotaName;
            this.recordCount = files.stream().mapToLong(LocalStore::rowCount).sum();
        }

        public String getId() {
            return id;
        }

        public long getRecordCount() {
            return recordCount;
        }

        public DownloadStatus getStatus() {
            return DownloadStatus.NORMAL;
        }

        public String getQuotaName() {
            return quotaName;
        }

        /**
         * Rows [start, start+count) of the snapshot with the given data columns in that order (null: all).
         * Throws a TunnelException with code DATA_MODIFIED if the partition was written since the session
         * was created.
         */
        public RecordReader openRecordReader(long start, long count, CompressOption option, List<Column> columns)
                throws TunnelException, IOException {
            if (!new HashSet<>(LocalStore.rowFiles(target.partDir)).equals(new HashSet<>(files))) {
                throw new TunnelException(TunnelException.DATA_MODIFIED,
                        "Data of " + target.partDir + " modified since download session " + id + " was created");
            }
            List<Column> all = target.schema.getColumns();
            List<Column> cols = columns == null ? all : columns;
            int[] idx = new int[cols.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = -1;
                for (int j = 0; j < all.size(); j++) {
                    if (all.get(j).getName().equalsIgnoreCase(cols.get(i).getName())) {
                        idx[i] = j;
                    }
                }
                if (idx[i] < 0) {
                    throw new TunnelException("Column not found: " + cols.get(i).getName());
                }
            }
            Column[] out = new Column[idx.length];
            Arrays.setAll(out, i -> all.get(idx[i]));
            List<Path> paths = new ArrayList<>();
            files.forEach(f -> paths.add(target.partDir.resolve(f)));
            // The compress option is not used, because rows are read straight from local files; in
            // the SDK it only shapes how the data is transferred.
            LocalStore.RowCursor rows = new LocalStore.RowCursor(paths, start, count);
            return new RecordReader() {
                public Record read() throws IOException {
                    if (!rows.hasNext()) {
                        return null;
                    }
                    Object[] row = rows.next();
                    Object[] values = new Object[idx.length];
                    Arrays.setAll(values, i -> row[idx[i]]);
                    return new ArrayRecord(out, values);
                }

                // There is no open stream to release here, while the SDK's reader closes its
                // network connection.
                public void close() {
                }
            };
        }
    }

    // ------------------------------------------------------------------ writing sessions

    /** Builder of upload, stream upload and upsert sessions. */
    public class SessionBuilder<S> {
        private final String project;
        private final String table;
        private final Class<S> kind;
        private String schemaName;
        private PartitionSpec spec;
        private boolean createPartition;
        private String sessionId;

        SessionBuilder(String project, String table, Class<S> kind) {
            this.project = project;
            this.table = table;
            this.kind = kind;
            this.schemaName = config.odps.getCurrentSchema();
        }

        /** null or "default" = default schema. */
        public SessionBuilder<S> setSchemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        /** "k1=v1,k2=v2"; null or empty = non-partitioned table. */
        public SessionBuilder<S> setPartitionSpec(String spec) {
            this.spec = spec == null || spec.isEmpty() ? null : new PartitionSpec(spec);
            return this;
        }

        /** Create the partition if it does not exist (otherwise a missing partition fails build()). */
        public SessionBuilder<S> setCreatePartition(boolean createPartition) {
            this.createPartition = createPartition;
            return this;
        }

        /** Re-attaches the upload or upsert session of this id (kept in the warehouse folder) instead of a new one. */
        public SessionBuilder<S> setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public S build() throws TunnelException {
            Target t = target(project, schemaName, table, spec, createPartition);
            if (kind == StreamUploadSession.class) {
                return kind.cast(new StreamUploadSession(store(), t));
            }
            if (kind == UpsertSession.class && t.primaryKey.isEmpty()) {
                throw new TunnelException("Table " + table + " has no primary key: upsert is not supported");
            }
            try {
                LocalBatchWriteSession staged = sessionId == null ? LocalBatchWriteSession.create(store(), t.partDir)
                        : LocalBatchWriteSession.open(config.odps, sessionId);
                if (kind == UploadSession.class) {
                    return kind.cast(new UploadSession(store(), t, staged));
                }
                if (sessionId == null) {
                    staged.stageUpserts("ops", new ArrayList<>());
                }
                return kind.cast(new UpsertSession(store(), t, staged));
            } catch (IOException e) {
                throw new TunnelException(e.getMessage(), e);
            }
        }
    }

    /** Batch upload: blocks written by record writers become visible together on commit. */
    public SessionBuilder<UploadSession> buildUploadSession(String project, String table) {
        return new SessionBuilder<>(project, table, UploadSession.class);
    }

    /** Stream upload: each flushed record pack becomes visible at once. */
    public SessionBuilder<StreamUploadSession> buildStreamUploadSession(String project, String table) {
        return new SessionBuilder<>(project, table, StreamUploadSession.class);
    }

    /** Upsert/delete by the table's primary key, visible on commit. */
    public SessionBuilder<UpsertSession> buildUpsertSession(String project, String table) {
        return new SessionBuilder<>(project, table, UpsertSession.class);
    }

    private abstract static class WriteSession {
        final LocalStore store;
        final Target target;
        final String id;

        WriteSession(LocalStore store, Target target, String id) {
            this.store = store;
            this.target = target;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** An empty record over the table's data columns. */
        public Record newRecord() {
            return new ArrayRecord(target.columns());
        }

        Object[] values(Record record) throws IOException {
            if (record.getColumnCount() != target.schema.getColumns().size()) {
                throw new IOException("Record has " + record.getColumnCount() + " columns, table has "
                        + target.schema.getColumns().size());
            }
            return record.toArray().clone();
        }
    }

    /** Blocks are staged in the warehouse folder, so the session can be re-attached by id. */
    public static class UploadSession extends WriteSession {
        private final LocalBatchWriteSession staged;

        UploadSession(LocalStore store, Target target, LocalBatchWriteSession staged) {
            super(store, target, staged.getId());
            this.staged = staged;
        }

        /** A writer for one block; the block is staged (replacing one of the same id) when the writer is closed. */
        public RecordWriter openRecordWriter(long blockId, CompressOption option) {
            // The compress option is ignored; rows are held in memory until close stages them as a
            // file in the session folder.
            List<Object[]> rows = new ArrayList<>();
            return new RecordWriter() {
                public void write(Record record) throws IOException {
                    rows.add(values(record));
                }

                public void close() throws IOException {
                    staged.stage(blockId + ".block", rows);
                }
            };
        }

        /** Publishes the listed blocks, in the given order, as one atomic change; a committed session stays as is. */
        public void commit(Long[] blockIds) throws TunnelException, IOException {
            WriterCommitMessage[] blocks = new WriterCommitMessage[blockIds.length];
            Arrays.setAll(blocks, i -> new LocalBatchWriteSession.StagedFile(blockIds[i] + ".block"));
            staged.commit(blocks);
        }
    }

    public static class StreamUploadSession extends WriteSession {
        StreamUploadSession(LocalStore store, Target target) {
            super(store, target, UUID.randomUUID().toString());
        }

        /**
         * The compress option is ignored, since packs are written to local files and never sent
         * over a connection.
         */
        public StreamRecordPack newRecordPack(CompressOption option) {
            return new StreamRecordPack(this);
        }
    }

    public static class StreamRecordPack {
        private final StreamUploadSession session;
        private final List<Object[]> rows = new ArrayList<>();
        private long dataSize;

        StreamRecordPack(StreamUploadSession session) {
            this.session = session;
        }

        public synchronized void append(Record record) throws IOException {
            Object[] values = session.values(record);
            rows.add(values);
            for (Object v : values) {
                dataSize += v == null ? 1 : v instanceof String ? ((String) v).length() : 8;
            }
        }

        /** Buffered bytes (estimate). */
        public synchronized long getDataSize() {
            return dataSize;
        }

        /** Buffered, not yet flushed records. */
        public synchronized long getRecordCount() {
            return rows.size();
        }

        /** Makes the buffered records visible and empties the pack; returns a trace id. */
        public synchronized String flush() throws IOException {
            session.store.commit(session.target.partDir, rows);
            rows.clear();
            dataSize = 0;
            // The trace id is a fresh random UUID that no service issued, so it cannot be looked
            // up anywhere.
            return UUID.randomUUID().toString();
        }
    }

    /** Flushed operations (values and a delete flag) are staged in the warehouse folder, so the session can be re-attached by id. */
    public static class UpsertSession extends WriteSession {
        private final LocalBatchWriteSession staged;

        UpsertSession(LocalStore store, Target target, LocalBatchWriteSession staged) {
            super(store, target, staged.getId());
            this.staged = staged;
        }

        /**
         * The compress option is ignored; operations are buffered in memory until flush stages
         * them.
         */
        public UpsertStream openUpsertStream(CompressOption option) {
            return new UpsertStream(this);
        }

        /**
         * Applies all flushed upserts/deletes, in order, by primary key to the partition as one atomic change;
         * a committed session stays as is.
         */
        public synchronized void commit() throws TunnelException, IOException {
            staged.commit(new WriterCommitMessage[]{new LocalBatchWriteSession.StagedFile("ops")});
        }

        public void close() {
        }
    }

    public static class UpsertStream {
        private final UpsertSession session;
        private final List<Object[]> ops = new ArrayList<>();

        UpsertStream(UpsertSession session) {
            this.session = session;
        }

        public synchronized void upsert(Record record) throws IOException {
            ops.add(op(record, false));
        }

        /** Deletes the row with the record's primary key. */
        public synchronized void delete(Record record) throws IOException {
            ops.add(op(record, true));
        }

        private Object[] op(Record record, boolean delete) throws IOException {
            Object[] op = Arrays.copyOf(session.values(record), record.getColumnCount() + 1);
            op[op.length - 1] = delete;
            return op;
        }

        /** Hands the buffered operations to the session (staged, applied on its commit). */
        public synchronized void flush() throws IOException {
            synchronized (session) {
                List<Object[]> all = new ArrayList<>(Arrays.asList(session.staged.staged("ops")));
                all.addAll(ops);
                session.staged.stage("ops", all);
            }
            ops.clear();
        }

        public void close() throws IOException {
            flush();
        }
    }
}
