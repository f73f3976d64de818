/*
 * Fluent builder that collects the rolling policy, bucket assigner, part-file writer and partition
 * comparator, then hands them to each new Buckets; the configuration and processing time service
 * are accepted but not kept.
 */
package org.apache.flink.odps.sink.cache;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.runtime.tasks.ProcessingTimeService;
import org.apache.flink.table.data.RowData;

import java.util.Comparator;

/** Assembles the {@link Buckets} of a write subtask. */
public class PartitionBucketsBuilder {
    private PartitionBucketRollingPolicy rollingPolicy;
    private PartitionBucketAssigner assigner;
    private PartitionBucketWriter writer;
    private Comparator<String> comparator;

    public PartitionBucketsBuilder(Configuration config) {
    }

    public PartitionBucketsBuilder withRollingPolicy(PartitionBucketRollingPolicy rollingPolicy) {
        this.rollingPolicy = rollingPolicy;
        return this;
    }

    /** Buckets roll by size only, so the time service is not used. */
    public PartitionBucketsBuilder withProcessingTimeService(ProcessingTimeService processingTimeService) {
        return this;
    }

    public PartitionBucketsBuilder withBucketAssigner(PartitionBucketAssigner assigner) {
        this.assigner = assigner;
        return this;
    }

    public PartitionBucketsBuilder withBucketWriter(PartitionBucketWriter writer) {
        this.writer = writer;
        return this;
    }

    /**
     * The comparator orders the partition specs, which serve as bucket ids, in the bucket map.
     */
    public PartitionBucketsBuilder withBucketComparator(Comparator<String> comparator) {
        this.comparator = comparator;
        return this;
    }

    /**
     * Each call builds a separate Buckets that starts its own writer thread named after taskId;
     * fields never set are passed as null.
     */
    public Buckets<RowData, String> createBuckets(int taskId) {
        return new Buckets<>(taskId, assigner, writer, rollingPolicy, comparator);
    }
}
