/*
 * Tails an ODPS table partition by partition without end. nextPartition lists the table's
 * partitions and keeps those at or after the start spec that are neither finished nor .done
 * markers, then sorts them ascending and hands out the head of that list. The head stays pending
 * until it appears in the base reader's finished set. The table is listed again only once nothing
 * is pending and the subscribe interval has passed, so a reader that has caught up waits for new
 * partitions instead of stopping.
 */
package com.alibaba.ververica.connectors.continuous.odps.source;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.reader.ODPSStreamRecordReader;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Never-ending reader: reads the partitions at or after startPartition in ascending order, then
 * lists the table again every subscribeIntervalSec seconds and reads the partitions added since.
 * ".done" marker partitions are skipped.
 */
public class ContinuousODPSStreamRecordReader extends ODPSStreamRecordReader {

    private final int subscribeIntervalSec;
    /**
     * Parsed once, so every listing filters against the same spec.
     */
    private final PartitionSpec startSpec;
    /**
     * Sorted partitions still to read; its head is what nextPartition returns.
     */
    private List<String> pending = new ArrayList<>();
    /**
     * Earliest wall-clock ms for the next listing; it starts at 0, so the first call lists at
     * once.
     */
    private long nextListTime;

    public ContinuousODPSStreamRecordReader(
            TableTunnel tunnel,
            OdpsConf odpsConf,
            String tableName,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            OdpsCompressOption compressOption,
            long sleepTimeMs,
            long retryTimes,
            int subscribeIntervalSec,
            String startPartition) {
        // The base reader gets an empty partition list; this class picks partitions in
        // nextPartition instead.
        super(tunnel, odpsConf, tableName, selectedColumns, columnDataConverters, new ArrayList<>(),
                compressOption, sleepTimeMs, retryTimes);
        this.subscribeIntervalSec = subscribeIntervalSec;
        this.startSpec = new PartitionSpec(startPartition);
    }

    @Override
    protected String nextPartition() throws IOException {
        // Drops partitions the base reader finished since the last call, so the head moves on.
        pending.removeAll(finished);
        if (pending.isEmpty() && System.currentTimeMillis() >= nextListTime) {
            // Set before listing, so a failed listing also waits a full interval; the 1000L keeps
            // the product in long, e.g. 60 s gives 60000 ms.
            nextListTime = System.currentTimeMillis() + subscribeIntervalSec * 1000L;
            try {
                pending = OdpsMetadataProvider.getAllPartitions(odpsConf, tableName, null, false, true).stream()
                        .filter(p -> !p.endsWith(".done") && !finished.contains(p)
                                && compare(new PartitionSpec(p), startSpec) >= 0)
                        .sorted((a, b) -> compare(new PartitionSpec(a), new PartitionSpec(b)))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                throw new IOException("Failed to list partitions of " + tableName, e);
            }
        }
        // Null when nothing is pending, including while the interval has not passed yet.
        return pending.isEmpty() ? null : pending.get(0);
    }

    /** Compares key by key on the keys of b, as PartitionConditionParser orders partitions. */
    private static int compare(PartitionSpec a, PartitionSpec b) {
        // Walks b's keys in order; a key missing from a sorts a first, and values compare as
        // strings, so "10" sorts before "9".
        for (String key : b.keys()) {
            String va = a.get(key);
            int c = va == null ? -1 : va.compareTo(b.get(key));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean isFinished() {
        return false;
    }
}
