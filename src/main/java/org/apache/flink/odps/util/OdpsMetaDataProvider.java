package org.apache.flink.odps.util;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.TableIdentifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Partition lists of tables, kept for a while, reloaded once expired or on request. */
public class OdpsMetaDataProvider {
    public static final long EXPIRE_MS = 10 * 60 * 1000L;

    private final Odps odps;
    private final Map<TableIdentifier, Set<PartitionSpec>> partitions = new ConcurrentHashMap<>();
    private final Map<TableIdentifier, Long> loadTimes = new ConcurrentHashMap<>();

    public OdpsMetaDataProvider(Odps odps) {
        this.odps = odps;
    }

    public Odps getOdps() {
        return odps;
    }

    /** Reloads the partition list of the table from the service. */
    public Set<PartitionSpec> loadPartitions(String project, String schema, String table) {
        Set<PartitionSpec> specs = ConcurrentHashMap.newKeySet();
        odps.tables().get(project, schema, table).getPartitions().forEach(p -> specs.add(p.getPartitionSpec()));
        TableIdentifier id = TableIdentifier.of(project, schema, table);
        partitions.put(id, specs);
        loadTimes.put(id, System.currentTimeMillis());
        return specs;
    }

    /** The cached partitions of the table (mutable), reloaded once expired. */
    public Set<PartitionSpec> getPartitions(TableIdentifier id) {
        Long loaded = loadTimes.get(id);
        if (loaded == null || System.currentTimeMillis() - loaded >= EXPIRE_MS) {
            return loadPartitions(id.getProject(), id.getSchema(), id.getTable());
        }
        return partitions.get(id);
    }
}
