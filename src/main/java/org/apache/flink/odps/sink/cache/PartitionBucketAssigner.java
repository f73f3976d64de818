package org.apache.flink.odps.sink.cache;

import org.apache.flink.odps.sink.partition.PartitionComputer;
import org.apache.flink.table.data.RowData;

/** Assigns a row to the bucket of its partition; the bucket id is the partition spec. */
public class PartitionBucketAssigner {
    private final PartitionComputer computer;

    public PartitionBucketAssigner(PartitionComputer computer) {
        this.computer = computer;
    }

    public String getBucketId(RowData row) {
        return computer.getPartitionSpec(row);
    }
}
