/*
 * Adapts FileCachedInsertFunction to AbstractWriteOperator, taking every constructor argument from
 * the factory builder and building the TableIdentifier from its project, schema and table names.
 */
package org.apache.flink.odps.sink.insert;

import com.aliyun.odps.table.TableIdentifier;

import org.apache.flink.odps.sink.common.AbstractWriteOperator;
import org.apache.flink.odps.sink.common.OdpsWriteOperatorFactory;
import org.apache.flink.table.data.RowData;

/**
 * File Cached Insert Operator.
 */
public class FileCachedInsertOperator extends AbstractWriteOperator<RowData> {

    /**
     * The builder's isGroupPartition decides whether the function creates partitions in batches or
     * asks the coordinator for a session for each partition.
     */
    public FileCachedInsertOperator(OdpsWriteOperatorFactory.OdpsWriteOperatorFactoryBuilder builder) {
        super(
                new FileCachedInsertFunction(
                        builder.getConf(),
                        builder.getOdpsConf(),
                        TableIdentifier.of(
                                builder.getProjectName(),
                                builder.getSchemaName(),
                                builder.getTableName()),
                        builder.getPartition(),
                        builder.getDataSchema(),
                        builder.isDynamicPartition(),
                        builder.isGroupPartition(),
                        builder.getWriteOptions(),
                        builder.getPartitionAssigner(),
                        builder.getWriteOperationType(),
                        builder.getRowType()));
    }

}
