// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.table.read;

import com.aliyun.odps.Column;
import com.aliyun.odps.LocalStore;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.type.DecimalTypeInfo;
import com.aliyun.odps.type.TypeInfo;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.SmallIntVector;
import org.apache.arrow.vector.TimeStampMilliVector;
import org.apache.arrow.vector.TimeStampNanoVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * A snapshot of the row files of some partitions, served as Arrow batches of the required data
 * columns followed by the required partition columns. DATETIME is epoch milliseconds, TIMESTAMP
 * epoch nanoseconds (no time zone); complex types are not served.
 */
public class TableBatchReadSession implements Serializable {
    private final String id;
    private final List<Column> columns = new ArrayList<>();
    private final int[] dataIndex;
    private final List<String> dirs = new ArrayList<>();
    private final List<List<String>> files;
    private final long recordCount;
    private final long bytes;
    private final long splitBytes;

    TableBatchReadSession(String id, List<Column> all, List<Column> data, List<Column> partition,
            List<Path> dirs, List<List<String>> files, long splitBytes) throws IOException {
        this.id = id;
        this.dataIndex = data.stream().mapToInt(all::indexOf).toArray();
        columns.addAll(data);
        columns.addAll(partition);
        dirs.forEach(d -> this.dirs.add(d.toString()));
        this.files = files;
        long rows = 0;
        long size = 0;
        for (int p = 0; p < dirs.size(); p++) {
            for (String f : files.get(p)) {
                rows += LocalStore.rowCount(f);
                size += Files.size(dirs.get(p).resolve(f));
            }
        }
        this.recordCount = rows;
        this.bytes = size;
        this.splitBytes = splitBytes;
    }

    public String getId() {
        return id;
    }

    public long getRecordCount() {
        return recordCount;
    }

    /** Row ranges of about the split size in bytes. */
    public List<InputSplit> getInputSplits() {
        long step = splitBytes < 0 || bytes == 0 ? Math.max(1, recordCount)
                : Math.max(1, splitBytes * recordCount / bytes);
        List<InputSplit> splits = new ArrayList<>();
        for (long start = 0; start < recordCount; start += step) {
            splits.add(new InputSplit(start, Math.min(step, recordCount - start)));
        }
        return splits;
    }

    public InputSplit getSplitByRowOffset(long start, long count) {
        return new InputSplit(start, count);
    }

    /**
     * Batches of at most batchRows rows (the codec is ignored); fails if a partition was written since
     * the session was created.
     */
    public SplitReader<VectorSchemaRoot> createArrowReader(InputSplit split, int batchRows, CompressionCodec codec)
            throws IOException {
        List<Path> paths = new ArrayList<>();
        List<Integer> partOf = new ArrayList<>();
        for (int p = 0; p < dirs.size(); p++) {
            if (!LocalStore.rowFiles(Paths.get(dirs.get(p))).equals(files.get(p))) {
                throw new IOException("Data of " + dirs.get(p) + " modified since read session " + id + " was created");
            }
            for (String f : files.get(p)) {
                paths.add(Paths.get(dirs.get(p), f));
                partOf.add(p);
            }
        }
        LocalStore.RowCursor rows = new LocalStore.RowCursor(paths, split.getRowStart(), split.getRowCount());
        List<Field> fields = new ArrayList<>();
        for (Column c : columns) {
            fields.add(new Field(c.getName(), FieldType.nullable(arrowType(c.getTypeInfo())), null));
        }
        BufferAllocator allocator = new RootAllocator();
        return new SplitReader<VectorSchemaRoot>() {
            private VectorSchemaRoot root;

            public boolean hasNext() throws IOException {
                closeRoot();
                if (!rows.hasNext()) {
                    return false;
                }
                root = VectorSchemaRoot.create(new Schema(fields), allocator);
                root.allocateNew();
                int n = 0;
                for (; n < batchRows && rows.hasNext(); n++) {
                    Object[] row = rows.next();
                    int part = partOf.get(rows.file());
                    for (int c = 0; c < columns.size(); c++) {
                        Object v = c < dataIndex.length ? row[dataIndex[c]] : partitionValue(part, columns.get(c));
                        set(root.getVector(c), n, v);
                    }
                }
                root.setRowCount(n);
                return true;
            }

            public VectorSchemaRoot get() {
                return root;
            }

            private void closeRoot() {
                if (root != null) {
                    root.close();
                    root = null;
                }
            }

            public void close() {
                closeRoot();
                allocator.close();
            }
        };
    }

    private Object partitionValue(int part, Column c) {
        String v = LocalStore.specOf(Paths.get(dirs.get(part)).getFileName().toString()).get(c.getName());
        switch (c.getTypeInfo().getOdpsType()) {
            case TINYINT: return Byte.valueOf(v);
            case SMALLINT: return Short.valueOf(v);
            case INT: return Integer.valueOf(v);
            case BIGINT: return Long.valueOf(v);
            default: return v;
        }
    }

    private static ArrowType arrowType(TypeInfo type) {
        OdpsType t = type.getOdpsType();
        switch (t) {
            case BOOLEAN: return ArrowType.Bool.INSTANCE;
            case TINYINT: return new ArrowType.Int(8, true);
            case SMALLINT: return new ArrowType.Int(16, true);
            case INT: return new ArrowType.Int(32, true);
            case BIGINT: return new ArrowType.Int(64, true);
            case FLOAT: return new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
            case DOUBLE: return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
            case DECIMAL: DecimalTypeInfo d = (DecimalTypeInfo) type;
                return new ArrowType.Decimal(d.getPrecision(), d.getScale(), 128);
            case DATE: return new ArrowType.Date(DateUnit.DAY);
            case DATETIME: return new ArrowType.Timestamp(TimeUnit.MILLISECOND, null);
            case TIMESTAMP: return new ArrowType.Timestamp(TimeUnit.NANOSECOND, null);
            case BINARY: return ArrowType.Binary.INSTANCE;
            case STRING: case CHAR: case VARCHAR: case JSON: return ArrowType.Utf8.INSTANCE;
            // Unlike the SDK, which serves ARRAY, MAP and STRUCT columns as Arrow nested vectors,
            // such a column makes createArrowReader fail before any batch is read.
            default: throw new UnsupportedOperationException("Type not served as Arrow by the stand-in: " + t);
        }
    }

    private static void set(FieldVector v, int i, Object o) {
        if (o == null) {
            return;
        } else if (v instanceof BitVector) {
            ((BitVector) v).setSafe(i, (Boolean) o ? 1 : 0);
        } else if (v instanceof TinyIntVector) {
            ((TinyIntVector) v).setSafe(i, (Byte) o);
        } else if (v instanceof SmallIntVector) {
            ((SmallIntVector) v).setSafe(i, (Short) o);
        } else if (v instanceof IntVector) {
            ((IntVector) v).setSafe(i, (Integer) o);
        } else if (v instanceof BigIntVector) {
            ((BigIntVector) v).setSafe(i, (Long) o);
        } else if (v instanceof Float4Vector) {
            ((Float4Vector) v).setSafe(i, (Float) o);
        } else if (v instanceof Float8Vector) {
            ((Float8Vector) v).setSafe(i, (Double) o);
        } else if (v instanceof DecimalVector) {
            ((DecimalVector) v).setSafe(i, ((BigDecimal) o).setScale(((DecimalVector) v).getScale(), RoundingMode.HALF_UP));
        } else if (v instanceof DateDayVector) {
            ((DateDayVector) v).setSafe(i, (int) ((LocalDate) o).toEpochDay());
        } else if (v instanceof TimeStampMilliVector) {
            ((TimeStampMilliVector) v).setSafe(i, ((ZonedDateTime) o).toInstant().toEpochMilli());
        } else if (v instanceof TimeStampNanoVector) {
            Instant t = (Instant) o;
            ((TimeStampNanoVector) v).setSafe(i, t.getEpochSecond() * 1_000_000_000L + t.getNano());
        } else if (v instanceof VarBinaryVector) {
            ((VarBinaryVector) v).setSafe(i, ((Binary) o).data());
        } else {
            String s = o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
            ((VarCharVector) v).setSafe(i, s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
