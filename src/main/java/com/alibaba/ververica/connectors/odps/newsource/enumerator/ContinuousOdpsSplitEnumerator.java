/*
 * Makes the static enumerator unbounded by feeding it partitions over time. start schedules
 * discoverPartitions on a worker thread at once and then every discovery interval. Its result
 * reaches addPartitions on the coordinator thread, which appends partitions that are neither
 * finished nor pending and asks the base class to assign splits. Discovery returns the full
 * matching list each time and leaves the dedup to addPartitions.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.aliyun.odps.PartitionSpec;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.util.FlinkRuntimeException;

/**
 * Reads the partitions at or after startPartition in ascending order, then every discovery
 * interval the partitions added since. Readers that find nothing left wait for the next ones.
 */
public class ContinuousOdpsSplitEnumerator extends StaticOdpsSplitEnumerator {

    private final String startPartition;
    private final long discoveryIntervalInMs;

    public ContinuousOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            String startPartition,
            long discoveryIntervalInMs) {
        // A fresh run starts from empty state; a restored run comes through the other constructor.
        this(context, odpsConf, odpsTable, startPartition, discoveryIntervalInMs,
                new StreamingOdpsSplitEnumState(
                        new ArrayDeque<>(), new ArrayDeque<>(), new HashSet<>(), 0));
    }

    public ContinuousOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> context,
            OdpsConf odpsConf,
            String odpsTable,
            String startPartition,
            long discoveryIntervalInMs,
            StreamingOdpsSplitEnumState state) {
        // No partitions up front; every partition arrives through discovery.
        super(context, odpsConf, odpsTable, Collections.emptyList(), state);
        this.startPartition = startPartition;
        this.discoveryIntervalInMs = discoveryIntervalInMs;
    }

    @Override
    public void start() {
        // Initial delay 0 runs the first discovery at once, then every discoveryIntervalInMs.
        context.callAsync(this::discoverPartitions, this::addPartitions, 0, discoveryIntervalInMs);
    }

    /** Runs on a worker thread: the data partitions at or after startPartition, ascending. */
    private List<String> discoverPartitions() throws Exception {
        // Marker partitions ending in .done are skipped; finished ones are filtered later in
        // addPartitions.
        return OdpsMetadataProvider.getAllPartitions(odpsConf, odpsTable, null, false, true)
                .stream()
                .filter(p -> !p.endsWith(".done") && compare(p, startPartition) >= 0)
                .sorted(ContinuousOdpsSplitEnumerator::compare)
                .collect(Collectors.toList());
    }

    private void addPartitions(List<String> partitions, Throwable error) {
        if (error != null) {
            // A failed listing is thrown on the coordinator thread rather than skipped.
            throw new FlinkRuntimeException("Failed to discover partitions of " + odpsTable, error);
        }
        for (String p : partitions) {
            // Skips partitions already finished or queued, since every discovery returns the full
            // list.
            if (!finishedPartitions.contains(p) && !pendingPartitions.contains(p)) {
                pendingPartitions.add(p);
            }
        }
        assignSplits();
    }

    @Override
    protected boolean bounded() {
        // Reports an unbounded source.
        return false;
    }

    /** Compares value by value over the first spec's keys that the second one has too. */
    private static int compare(String a, String b) {
        // Values compare as strings and the loop stops at the first key of a that b lacks, so a
        // spec that extends b with extra keys equals it: "pt=5,hr=1" against "pt=5" gives 0 and
        // passes the startPartition filter.
        PartitionSpec x = new PartitionSpec(a);
        PartitionSpec y = new PartitionSpec(b);
        for (String key : x.keys()) {
            if (y.get(key) == null) {
                break;
            }
            int c = x.get(key).compareTo(y.get(key));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
