/*
 * Turns Flink rows into staged ODPS data in two steps. A part file serializes rows with the row
 * serializer and collects the bytes in one memory segment borrowed from the buffer pool. It spills
 * that segment to a temporary local file whenever the segment fills and on close, and counts rows
 * and bytes for rolling and reading back. Upload opens or joins a batch write session for the
 * partition and deserializes every row of the given files. It converts the non-partition columns
 * to ODPS values, stages them under a random file name, and returns commit info carrying the
 * session id and row count.
 */
package org.apache.flink.odps.sink.cache;

import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.type.SerializableOdpsTypeInfo;
import com.aliyun.odps.Column;
import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.environment.EnvironmentSettings;
import com.aliyun.odps.table.write.LocalBatchWriteSession;
import com.aliyun.odps.table.write.TableBatchWriteSession;

import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ConfigurationUtils;
import org.apache.flink.core.memory.DataInputViewStreamWrapper;
import org.apache.flink.core.memory.DataOutputViewStreamWrapper;
import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.odps.sink.common.WriteOperationType;
import org.apache.flink.odps.sink.partition.PartitionComputer;
import org.apache.flink.odps.sink.table.TableUtils;
import org.apache.flink.odps.sink.writer.PartitionCommitInfo;
import org.apache.flink.odps.sink.writer.PartitionWriterInfo;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.io.network.buffer.Buffer;
import org.apache.flink.runtime.io.network.buffer.BufferPool;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Caches rows in local part files, written through a segment of the buffer pool, and uploads a
 * bucket's files into a batch write session (its own one when the coordinator gave none). The rows
 * are inserted, or for UPSERT applied by primary key as the SQL upsert writer does: deletes delete,
 * update-befores are dropped, the rest upsert.
 */
public class PartitionBucketWriter {
    private final Configuration config;
    private final OdpsConf odpsConf;
    private final TableIdentifier tableIdentifier;
    private final BufferPool bufferPool;
    private final TypeSerializer<RowData> serializer;
    private final File dir;
    /** Input field index and converter of each data column. */
    private final int[] indexes;
    private final OdpsDataConverter<?, ?, ?>[] converters;
    private EnvironmentSettings settings;
    private final boolean upsert;

    public PartitionBucketWriter(Configuration config, OdpsConf odpsConf, TableIdentifier tableIdentifier,
                                 DataSchema dataSchema, WriteOperationType writeOperationType, int taskId,
                                 int taskParallel, BufferPool bufferPool, TypeSerializer<RowData> serializer,
                                 RowType rowType) {
        this.config = config;
        this.odpsConf = odpsConf;
        this.tableIdentifier = tableIdentifier;
        this.bufferPool = bufferPool;
        this.serializer = serializer;
        this.upsert = writeOperationType == WriteOperationType.UPSERT;
        // Part files go only into the first configured temporary directory.
        this.dir = new File(ConfigurationUtils.parseTempDirectories(config)[0]);
        // Partition columns are left out, because a session writes a single partition named by its
        // spec.
        List<Column> columns = new ArrayList<>();
        for (Column c : dataSchema.getColumns()) {
            if (!dataSchema.getPartitionKeys().contains(c.getName())) {
                columns.add(c);
            }
        }
        indexes = new int[columns.size()];
        converters = new OdpsDataConverter[columns.size()];
        // Each data column is matched by name to an input field, so the input row may order its
        // fields differently from the table; the converter maps that field's Flink type to the
        // column's ODPS type in the system time zone.
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = PartitionComputer.indexOf(rowType, columns.get(i).getName());
            converters[i] = OdpsDataConverter.createDataConverter(
                    SerializableOdpsTypeInfo.fromTypeInfo(columns.get(i).getTypeInfo()),
                    rowType.getTypeAt(indexes[i]), ZoneId.systemDefault());
        }
    }

    public PartFile openPartFile() throws IOException {
        // Each part file takes one buffer from the pool; a null buffer makes the file write
        // straight to disk.
        return new PartFile(File.createTempFile("odps-insert-", ".part", dir), bufferPool.requestBuffer());
    }

    /** Uploads the files into the session of info (a new one if info is null); the result is not yet committed. */
    public PartitionCommitInfo upload(String partition, PartitionWriterInfo info, List<PartFile> files, long checkpointId)
            throws IOException {
        // Environment settings are built on the first upload and reused for later ones.
        if (settings == null) {
            settings = TableUtils.getEnvironmentSettings(
                    OdpsUtils.getOdps(odpsConf), odpsConf.getTunnelEndpoint(), config);
        }
        // No session id is passed when info is null.
        TableBatchWriteSession session = OdpsUtils.getOrCreateWriteSession(
                tableIdentifier, partition, info == null ? null : info.getSessionId(), settings);
        List<Object[]> rows = new ArrayList<>();
        for (PartFile file : files) {
            try (InputStream in = new BufferedInputStream(Files.newInputStream(file.file.toPath()))) {
                DataInputViewStreamWrapper view = new DataInputViewStreamWrapper(in);
                // Reads exactly the number of rows the part file counted while writing, in write
                // order.
                for (long r = 0; r < file.rows; r++) {
                    RowData row = serializer.deserialize(view);
                    // In upsert mode, update-before images are skipped; the matching update-after
                    // carries the new values.
                    if (upsert && row.getRowKind() == RowKind.UPDATE_BEFORE) {
                        continue;
                    }
                    // Upsert rows get one extra trailing slot for the delete flag: with three data
                    // columns the array has four entries, and the last is true only for DELETE
                    // rows.
                    Object[] values = new Object[indexes.length + (upsert ? 1 : 0)];
                    for (int i = 0; i < indexes.length; i++) {
                        values[i] = converters[i].internalToOdps(row, indexes[i]);
                    }
                    if (upsert) {
                        values[indexes.length] = row.getRowKind() == RowKind.DELETE;
                    }
                    rows.add(values);
                }
            }
        }
        LocalBatchWriteSession local = (LocalBatchWriteSession) session;
        // A fresh random name is made per call, so uploading the same files again stages them
        // under a different name.
        String file = UUID.randomUUID() + ".rows";
        // The row count is taken after update-befores are dropped, so it can be lower than the sum
        // of the files' row counts.
        return new PartitionCommitInfo(checkpointId, session.getId(), partition, rows.size(),
                upsert ? local.stageUpserts(file, rows) : local.stage(file, rows));
    }

    /** A local file of serialized rows, buffered in a memory segment (or unbuffered if the pool had none). */
    public class PartFile extends OutputStream {
        final File file;
        long rows;
        private long size;
        private final Buffer buffer;
        private final MemorySegment segment;
        private final DataOutputStream out;
        /**
         * Serializer output goes through this view back into this stream's write methods, which is
         * where size is counted.
         */
        private final DataOutputViewStreamWrapper view = new DataOutputViewStreamWrapper(this);
        private int position;
        private boolean closed;

        PartFile(File file, Buffer buffer) throws IOException {
            this.file = file;
            this.buffer = buffer;
            this.segment = buffer == null ? null : buffer.getMemorySegment();
            this.out = new DataOutputStream(new FileOutputStream(file));
        }

        /**
         * The row counter is bumped only after serialization returns, so a failed serialize leaves
         * it unchanged.
         */
        void write(RowData row) throws IOException {
            serializer.serialize(row, view);
            rows++;
        }

        long size() {
            return size;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            size += len;
            if (segment == null) {
                out.write(b, off, len);
                return;
            }
            // Copies in chunks that fit the segment and spills when it is full. With a 32768-byte
            // segment, position 32000 and 1000 bytes, 768 bytes fill it, the next pass spills, and
            // the last 232 land at position 0.
            while (len > 0) {
                if (position == segment.size()) {
                    spill();
                }
                int n = Math.min(len, segment.size() - position);
                segment.put(position, b, off, n);
                position += n;
                off += n;
                len -= n;
            }
        }

        /**
         * Writes the used part of the segment to the file and rewinds; the segment is reused, not
         * cleared.
         */
        private void spill() throws IOException {
            segment.get(out, 0, position);
            position = 0;
        }

        @Override
        public void close() throws IOException {
            // Closing twice does nothing, so the buffer goes back to the pool only once.
            if (closed) {
                return;
            }
            closed = true;
            if (segment != null) {
                // The remaining buffered bytes must reach the file before the buffer is recycled,
                // since the pool may hand the segment out again.
                spill();
                buffer.recycleBuffer();
            }
            out.close();
        }

        void delete() {
            file.delete();
        }
    }
}
