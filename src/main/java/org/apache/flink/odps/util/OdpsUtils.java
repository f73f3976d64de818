package org.apache.flink.odps.util;

import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.environment.EnvironmentSettings;
import com.aliyun.odps.table.write.LocalBatchWriteSession;
import com.aliyun.odps.table.write.TableBatchWriteSession;
import com.aliyun.odps.tunnel.io.CompressOption;

import org.apache.flink.odps.FlinkOdpsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Helpers of the DataStream sinks: client, partitions, retries, compression, executors. */
public final class OdpsUtils {
    private static final Logger LOG = LoggerFactory.getLogger(OdpsUtils.class);

    private OdpsUtils() {
    }

    public static Odps getOdps(OdpsConf conf) {
        return com.alibaba.ververica.connectors.odps.util.OdpsUtils.initOdps(conf);
    }

    /** Creates the partition (if not exists) unless the provider already knows it. */
    public static void createPartitionIfNeeded(OdpsMetaDataProvider provider, TableIdentifier id, String partitionSpec)
            throws Exception {
        PartitionSpec spec = new PartitionSpec(partitionSpec);
        Set<PartitionSpec> known = provider.getPartitions(id);
        if (!known.contains(spec)) {
            provider.getOdps().tables().get(id.getProject(), id.getSchema(), id.getTable()).createPartition(spec, true);
            known.add(spec);
        }
    }

    /** Runs the action, retrying up to maxRetries times with the given pause; the last failure is thrown. */
    public static <T> T executeWithRetry(Callable<T> action, int maxRetries, long retryDelayMs) throws IOException {
        try {
            return RetryUtils.executeWithRetry(action, maxRetries, retryDelayMs, true);
        } catch (IOException e) {
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while retrying", e);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Maps RAW, ZLIB, SNAPPY (any case, "ODPS_" prefix optional) to a compress option; blank means ZLIB. */
    public static CompressOption compressOptionOf(String algo) {
        String name = algo == null || algo.trim().isEmpty() ? "ZLIB" : algo.trim().toUpperCase();
        return new CompressOption(CompressOption.CompressAlgorithm.valueOf(
                name.startsWith("ODPS_") ? name : "ODPS_" + name), 1, 0);
    }

    /** Shuts the service down and waits for its tasks; null is ignored. */
    public static void shutdownExecutorService(ExecutorService service) {
        if (service == null) {
            return;
        }
        service.shutdown();
        try {
            while (!service.awaitTermination(3, TimeUnit.SECONDS)) {
                LOG.info("Waiting for executor service to shut down");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates the partitions (if not exists) in one go; a blank spec (no partition) creates nothing. */
    public static void createPartitions(Odps odps, TableIdentifier id, String[] partitionSpecs) {
        Table table = odps.tables().get(id.getProject(), id.getSchema(), id.getTable());
        try {
            for (String spec : partitionSpecs) {
                if (!spec.trim().isEmpty()) {
                    table.createPartition(new PartitionSpec(spec), true);
                }
            }
        } catch (OdpsException e) {
            throw new FlinkOdpsException("Failed to create partitions of " + id, e);
        }
    }

    /** Whether the partition exists: from the provider's cache, reloaded on a miss or when reload is set. */
    public static boolean partitionExist(OdpsMetaDataProvider provider, TableIdentifier id, String partition, boolean reload) {
        PartitionSpec spec = new PartitionSpec(partition);
        return (!reload && provider.getPartitions(id).contains(spec))
                || provider.loadPartitions(id.getProject(), id.getSchema(), id.getTable()).contains(spec);
    }

    /** Reopens a batch write session by id. */
    public static TableBatchWriteSession getWriteSession(
            TableIdentifier id, String partition, String sessionId, EnvironmentSettings settings) throws IOException {
        return LocalBatchWriteSession.open(settings.getOdps(), sessionId);
    }

    /** A new batch write session on the partition (null or "" = none) when sessionId is blank, else reopens it. */
    public static TableBatchWriteSession getOrCreateWriteSession(
            TableIdentifier id, String partition, String sessionId, EnvironmentSettings settings) throws IOException {
        return sessionId == null || sessionId.trim().isEmpty()
                ? LocalBatchWriteSession.create(settings.getOdps(), id, partition)
                : getWriteSession(id, partition, sessionId, settings);
    }
}
