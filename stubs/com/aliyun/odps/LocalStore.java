// Stand-in for the ODPS SDK: the folder that holds the fake warehouse (not part of the real SDK).
package com.aliyun.odps;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Layout: root/project/[schema.]table/{.schema, _ | k1=v1,k2=v2 (URL-encoded parts)}/<millis>-<id>-<rows>.rows,
 * root/.sessions/<download session id>, root/.tmp (staging for atomic renames). Names are stored lower case.
 */
public final class LocalStore {
    private static final Object LOCK = new Object();
    public static final String NO_PARTITION = "_";
    public final Path root;

    public LocalStore(String endpoint) {
        root = (endpoint.startsWith("file:") ? Paths.get(URI.create(endpoint)) : Paths.get(endpoint)).toAbsolutePath().normalize();
    }

    public Path tableDir(String project, String schema, String table) {
        String name = table.toLowerCase();
        if (schema != null && !schema.isEmpty() && !"default".equalsIgnoreCase(schema)) {
            name = schema.toLowerCase() + "." + name;
        }
        return root.resolve(project.toLowerCase()).resolve(name);
    }

    /** Table metadata kept in the .schema file: columns (lower case) and primary key. */
    public static class Meta implements Serializable {
        public final TableSchema schema;
        public final List<String> primaryKey;

        Meta(TableSchema schema, List<String> primaryKey) {
            this.schema = schema;
            this.primaryKey = primaryKey;
        }
    }

    public static Meta meta(Path tableDir) throws OdpsException {
        try {
            return (Meta) read(tableDir.resolve(".schema"));
        } catch (IOException e) {
            throw new OdpsException("Table not found: " + tableDir.getFileName(), e);
        }
    }

    public void createTable(Path dir, TableSchema schema, List<String> primaryKey, boolean ifNotExists)
            throws OdpsException {
        TableSchema lower = new TableSchema();
        schema.getColumns().forEach(c -> lower.addColumn(new Column(c.getName().toLowerCase(), c.getTypeInfo(), c.getComment())));
        schema.getPartitionColumns().forEach(c -> lower.addPartitionColumn(new Column(c.getName().toLowerCase(), c.getTypeInfo(), c.getComment())));
        List<String> pk = new ArrayList<>();
        if (primaryKey != null) {
            primaryKey.forEach(k -> pk.add(k.toLowerCase()));
        }
        locked(() -> {
            if (Files.exists(dir)) {
                if (ifNotExists) {
                    return null;
                }
                throw new OdpsException("Table already exists: " + dir.getFileName());
            }
            Path tmp = tmp();
            Files.createDirectories(tmp);
            write(tmp.resolve(".schema"), new Meta(lower, pk));
            if (lower.getPartitionColumns().isEmpty()) {
                Files.createDirectory(tmp.resolve(NO_PARTITION));
            }
            Files.createDirectories(dir.getParent());
            Files.move(tmp, dir, StandardCopyOption.ATOMIC_MOVE);
            return null;
        });
    }

    public void deleteTable(Path dir, boolean ifExists) throws OdpsException {
        locked(() -> {
            if (!Files.exists(dir)) {
                if (ifExists) {
                    return null;
                }
                throw new OdpsException("Table not found: " + dir.getFileName());
            }
            Path tmp = tmp();
            Files.move(dir, tmp, StandardCopyOption.ATOMIC_MOVE);
            try (Stream<Path> s = Files.walk(tmp)) {
                for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(p);
                }
            }
            return null;
        });
    }

    /** Folder name of a full partition spec (keys matched to the partition columns, case-insensitively). */
    public static String partitionDir(TableSchema schema, PartitionSpec spec) throws OdpsException {
        List<Column> cols = schema.getPartitionColumns();
        int given = spec == null ? 0 : spec.keys().size();
        if (cols.isEmpty() && given == 0) {
            return NO_PARTITION;
        }
        if (given != cols.size()) {
            throw new OdpsException("Partition spec '" + spec + "' does not match partition columns " + cols);
        }
        StringBuilder sb = new StringBuilder();
        for (Column c : cols) {
            String v = spec.get(c.getName());
            if (v == null) {
                throw new OdpsException("Partition spec '" + spec + "' lacks column " + c.getName());
            }
            sb.append(sb.length() > 0 ? "," : "").append(enc(c.getName())).append('=').append(enc(v));
        }
        return sb.toString();
    }

    public static PartitionSpec specOf(String dirName) {
        PartitionSpec spec = new PartitionSpec();
        for (String kv : dirName.split(",")) {
            String[] p = kv.split("=");
            spec.set(dec(p[0]), dec(p[1]));
        }
        return spec;
    }

    /** Partition folders of a table (for a non-partitioned table the single "_" folder). */
    public static List<Path> partitionDirs(Path tableDir) {
        try (Stream<Path> s = Files.list(tableDir)) {
            return s.filter(p -> !p.getFileName().toString().startsWith(".")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Committed row files of a partition folder, in commit order. */
    public static List<String> rowFiles(Path partDir) throws IOException {
        try (Stream<Path> s = Files.list(partDir)) {
            return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".rows")).sorted()
                    .collect(Collectors.toList());
        }
    }

    public static long rowCount(String file) {
        return Long.parseLong(file.substring(file.lastIndexOf('-') + 1, file.length() - 5));
    }

    /** {bytes, records, last-modified ms} of a partition folder. */
    public static long[] stats(Path partDir) {
        try {
            long bytes = 0;
            long records = 0;
            for (String f : rowFiles(partDir)) {
                bytes += Files.size(partDir.resolve(f));
                records += rowCount(f);
            }
            return new long[]{bytes, records, Files.getLastModifiedTime(partDir).toMillis()};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Publishes rows into a partition folder by one atomic rename. */
    public void commit(Path partDir, List<Object[]> rows) throws IOException {
        if (rows.isEmpty()) {
            return;
        }
        Path tmp = tmp();
        write(tmp, rows.toArray(new Object[0][]));
        String name = String.format("%013d-%s-%d.rows", System.currentTimeMillis(),
                UUID.randomUUID().toString().substring(0, 8), rows.size());
        if (!Files.isDirectory(partDir)) {
            Files.delete(tmp);
            throw new NoSuchFileException(partDir.toString(), null, "partition not found");
        }
        Files.move(tmp, partDir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Applies upserts/deletes (data values, then true for a delete), in order, by the table's primary key to a
     * partition, replacing its row files by one (call under {@link #locked}).
     */
    public void upsert(Path partDir, List<Object[]> ops) throws IOException, OdpsException {
        Meta meta = meta(partDir.getParent());
        List<Column> cols = meta.schema.getColumns();
        int[] pk = meta.primaryKey.stream().mapToInt(k -> {
            for (int i = 0; i < cols.size(); i++) {
                if (cols.get(i).getName().equals(k)) {
                    return i;
                }
            }
            throw new IllegalStateException("Primary key column not found: " + k);
        }).toArray();
        if (pk.length == 0) {
            throw new OdpsException("Table " + partDir.getParent().getFileName() + " has no primary key: upsert is not supported");
        }
        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        List<String> files = rowFiles(partDir);
        for (String f : files) {
            for (Object[] row : readRows(partDir.resolve(f))) {
                rows.put(key(row, pk), row);
            }
        }
        for (Object[] op : ops) {
            Object[] row = Arrays.copyOf(op, op.length - 1);
            if ((Boolean) op[row.length]) {
                rows.remove(key(row, pk));
            } else {
                rows.put(key(row, pk), row);
            }
        }
        commit(partDir, new ArrayList<>(rows.values()));
        for (String f : files) {
            Files.delete(partDir.resolve(f));
        }
    }

    private static List<Object> key(Object[] row, int[] pk) {
        List<Object> key = new ArrayList<>();
        for (int i : pk) {
            key.add(row[i]);
        }
        return key;
    }

    public static Object[][] readRows(Path file) throws IOException {
        return (Object[][]) read(file);
    }

    /** Reads rows [start, start + count) of row files in order (fewer past their end), one file at a time. */
    public static class RowCursor {
        private final List<Path> files;
        private final long end;
        private long pos;
        private int file = -1;
        private long fileStart;
        private long fileLen;
        private Object[][] rows;

        public RowCursor(List<Path> files, long start, long count) {
            this.files = files;
            this.pos = start;
            long total = files.stream().mapToLong(f -> rowCount(f.getFileName().toString())).sum();
            this.end = start + Math.min(count, total - start);
        }

        public boolean hasNext() {
            return pos < end;
        }

        public Object[] next() throws IOException {
            while (pos >= fileStart + fileLen) {
                fileStart += fileLen;
                fileLen = rowCount(files.get(++file).getFileName().toString());
                rows = null;
            }
            if (rows == null) {
                rows = readRows(files.get(file));
            }
            return rows[(int) (pos++ - fileStart)];
        }

        /** Index of the file of the last row returned. */
        public int file() {
            return file;
        }
    }

    /** Runs the action under a JVM-wide lock and a file lock on root/.lock (other processes). */
    public <T> T locked(Callable<T> action) throws OdpsException {
        synchronized (LOCK) {
            try {
                Files.createDirectories(root.resolve(".tmp"));
                try (FileChannel ch = FileChannel.open(root.resolve(".lock"), StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE); FileLock ignored = ch.lock()) {
                    return action.call();
                }
            } catch (OdpsException e) {
                throw e;
            } catch (Exception e) {
                throw new OdpsException(e.getMessage(), e);
            }
        }
    }

    public Path tmp() throws IOException {
        Path dir = root.resolve(".tmp");
        Files.createDirectories(dir);
        return dir.resolve(UUID.randomUUID().toString());
    }

    public static void write(Path file, Object value) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(value);
        }
    }

    public static Object read(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file); ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, LocalStore.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
