// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

public class Partition {
    private final Table table;
    private final PartitionSpec spec;

    Partition(Table table, PartitionSpec spec) {
        this.table = table;
        this.spec = spec;
    }

    public PartitionSpec getPartitionSpec() {
        return spec;
    }

    private Path dir() throws OdpsException {
        return table.dir().resolve(LocalStore.partitionDir(table.getSchema(), spec));
    }

    public void reload() throws OdpsException {
        if (!Files.isDirectory(dir())) {
            throw new OdpsException("Partition not found: " + spec);
        }
    }

    private long stat(int i) {
        try {
            return LocalStore.stats(dir())[i];
        } catch (OdpsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Bytes of the committed row files. */
    public long getSize() {
        return stat(0);
    }

    public long getRecordNum() {
        return stat(1);
    }

    /** Time of the last commit into this partition (or of its creation). */
    public Date getLastDataModifiedTime() {
        return new Date(stat(2));
    }
}
