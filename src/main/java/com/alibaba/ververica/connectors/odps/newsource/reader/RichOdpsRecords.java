package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;

import java.util.List;

/** One fetch of up to fetchCount records of one split, with the partition they belong to. */
public class RichOdpsRecords {

    private final List<Record> records;
    /** Null for a non-partitioned table. */
    private final PartitionSpec partitionSpec;

    public RichOdpsRecords(List<Record> records, PartitionSpec partitionSpec) {
        this.records = records;
        this.partitionSpec = partitionSpec;
    }

    public List<Record> getRecords() {
        return records;
    }

    public PartitionSpec getPartitionSpec() {
        return partitionSpec;
    }
}
