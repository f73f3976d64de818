// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Table {
    private final Odps odps;
    private final String project;
    private final String schemaName;
    private final String name;
    private volatile LocalStore.Meta meta;

    Table(Odps odps, String project, String schemaName, String name) {
        this.odps = odps;
        this.project = project;
        this.schemaName = schemaName;
        this.name = name;
    }

    Path dir() {
        return odps.getStore().tableDir(project, schemaName, name);
    }

    public void reload() throws OdpsException {
        meta = LocalStore.meta(dir());
    }

    private LocalStore.Meta meta() {
        if (meta == null) {
            try {
                reload();
            } catch (OdpsException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return meta;
    }

    public String getName() {
        return name.toLowerCase();
    }

    public TableSchema getSchema() {
        return meta().schema;
    }

    public boolean isPartitioned() {
        return !getSchema().getPartitionColumns().isEmpty();
    }

    public boolean hasPartition(PartitionSpec spec) throws OdpsException {
        reload();
        return Files.isDirectory(dir().resolve(LocalStore.partitionDir(meta.schema, spec)));
    }

    public void createPartition(PartitionSpec spec, boolean ifNotExists) throws OdpsException {
        reload();
        Path dir = dir().resolve(LocalStore.partitionDir(meta.schema, spec));
        // Unlike the SDK, which asks the service to add the partition, this stub only makes the
        // partition folder, under the store's lock.
        odps.getStore().locked(() -> {
            if (Files.exists(dir)) {
                if (!ifNotExists) {
                    throw new OdpsException("Partition already exists: " + spec);
                }
            } else {
                Files.createDirectory(dir);
            }
            return null;
        });
    }

    public Partition getPartition(PartitionSpec spec) {
        return new Partition(this, spec);
    }

    /** All partitions, ascending (value by value in partition-column order); a fresh mutable list. */
    public List<Partition> getPartitions() {
        // Partitions here come from the folder names under the table folder, not from the service
        // as in the SDK.
        List<Partition> list = new ArrayList<>();
        if (isPartitioned()) {
            for (Path p : LocalStore.partitionDirs(dir())) {
                list.add(new Partition(this, LocalStore.specOf(p.getFileName().toString())));
            }
        }
        list.sort(Table::compare);
        return list;
    }

    /** Partitions matching the (partial) filter, descending when reverse, at most limit (< 0: all). */
    public Iterator<Partition> getPartitionIterator(PartitionSpec filter, boolean reverse, long batchSize, long limit) {
        List<Partition> list = new ArrayList<>();
        for (Partition p : getPartitions()) {
            boolean match = true;
            for (String k : filter == null ? new ArrayList<String>() : filter.keys()) {
                match &= filter.get(k).equals(p.getPartitionSpec().get(k));
            }
            if (match) {
                list.add(p);
            }
        }
        if (reverse) {
            java.util.Collections.reverse(list);
        }
        return (limit >= 0 && list.size() > limit ? list.subList(0, (int) limit) : list).iterator();
    }

    private static int compare(Partition a, Partition b) {
        for (String k : a.getPartitionSpec().keys()) {
            int c = a.getPartitionSpec().get(k).compareTo(b.getPartitionSpec().get(k));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private long stat(int i) {
        long v = 0;
        for (Path p : LocalStore.partitionDirs(dir())) {
            long s = LocalStore.stats(p)[i];
            v = i == 2 ? Math.max(v, s) : v + s;
        }
        return v;
    }

    /** Bytes of the committed row files of all partitions. */
    public long getSize() {
        // Sums the row-file sizes on disk, where the SDK reports the size the service keeps.
        return stat(0);
    }

    public long getRecordNum() {
        return stat(1);
    }

    /** Latest commit (or partition creation) time of any partition; table creation time if none. */
    public Date getLastDataModifiedTime() {
        try {
            return new Date(Math.max(stat(2), Files.getLastModifiedTime(dir()).toMillis()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
