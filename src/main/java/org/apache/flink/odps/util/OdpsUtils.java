package org.apache.flink.odps.util;

import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.io.CompressOption;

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
        return new Odps(conf.getAccessId(), conf.getAccessKey(), conf.getEndpoint(), conf.getProject());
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
        for (int attempt = 0; ; attempt++) {
            try {
                return action.call();
            } catch (Exception e) {
                if (attempt >= maxRetries) {
                    throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
                }
                LOG.warn("Attempt {} failed, retrying in {} ms", attempt + 1, retryDelayMs, e);
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while retrying", e);
                }
            }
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
}
