/*
 * Defines a bounded Flink source over an ODPS table: reading is inherited from OdpsSourceBase, and
 * this class only decides how splits are planned. The constructor stores the pruned partition list
 * and three split-planning settings. createEnumerator and restoreEnumerator hand these same values
 * to a BatchOdpsSplitEnumerator, and the restore path also passes the checkpointed state.
 * Enumerator state is written and read through BatchOdpsSplitEnumStateSerializer, so the state
 * type and its serializer must change together.
 */
package com.alibaba.ververica.connectors.odps.newsource;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumState;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumStateSerializer;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.util.Collections;
import java.util.List;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.odps.source.OdpsSplitStrategy;
import org.apache.flink.table.data.RowData;

/**
 * A {@link Source} implementation that reads data from Aliyun ODPS and provides
 * the bounded RowData as output.
 */
public class BatchOdpsSource extends OdpsSourceBase<BatchOdpsSplitEnumState> {
    private static final long serialVersionUID = 1L;
    /**
     * Partitions handed to the enumerator; set once at construction and shared by fresh and
     * restored enumerators.
     */
    private final List<String> prunedPartitions;
    private final boolean dynamicLoadBalance;
    private final long requestSplitSizeInByte;
    private final OdpsSplitStrategy odpsSplitStrategy;

    public BatchOdpsSource(
        OdpsConf odpsConf,
        boolean isPartitionedTable,
        String odpsTable,
        List<String> prunedPartitions,
        ODPSColumn[] selectedColumns,
        OdpsDataConverter<?, ?, ?>[] columnDataConverters,
        TypeInformation<RowData> producedTypeInfo,
        OdpsCompressOption compressOption,
        long fetchCount,
        long retryTimes,
        long sleepTimesMs,
        OdpsModifiedTableOption modifiedTableOption,
        boolean dynamicLoadBalance,
        OdpsSplitStrategy odpsSplitStrategy,
        long requestSplitSizeInByte) {
        super(
                odpsConf,
                odpsTable,
                selectedColumns,
                columnDataConverters,
                producedTypeInfo,
                compressOption,
                fetchCount,
                retryTimes,
                sleepTimesMs,
                modifiedTableOption);
        // For a non-partitioned table the caller's list is ignored and replaced by a one-element
        // list holding an empty string, so the enumerator gets exactly one entry; a partitioned
        // table keeps the caller's list as given, even if it is null or empty.
        if (isPartitionedTable) {
            this.prunedPartitions = prunedPartitions;
        } else {
            this.prunedPartitions = Collections.singletonList("");
        }
        // These three values reach only the enumerator; the readers built in the base class never
        // see them.
        this.dynamicLoadBalance = dynamicLoadBalance;
        this.requestSplitSizeInByte = requestSplitSizeInByte;
        this.odpsSplitStrategy = odpsSplitStrategy;
    }

    @Override
    public Boundedness getBoundedness() {
        // Always bounded, whatever the partitions or split settings, so Flink treats this source
        // as a finite input.
        return Boundedness.BOUNDED;
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, BatchOdpsSplitEnumState> createEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext) throws Exception {
        return new BatchOdpsSplitEnumerator(
                enumContext,
                odpsConf,
                odpsTable,
                prunedPartitions,
                dynamicLoadBalance,
                odpsSplitStrategy,
                requestSplitSizeInByte);
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, BatchOdpsSplitEnumState> restoreEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext,
            BatchOdpsSplitEnumState checkpoint) throws Exception {
        // Takes the same arguments as createEnumerator plus the checkpointed state, so a restored
        // enumerator receives the same partitions and split settings it was first built with.
        return new BatchOdpsSplitEnumerator(
                enumContext,
                odpsConf,
                odpsTable,
                prunedPartitions,
                checkpoint,
                dynamicLoadBalance,
                odpsSplitStrategy,
                requestSplitSizeInByte);
    }

    @Override
    public SimpleVersionedSerializer<BatchOdpsSplitEnumState> getEnumeratorCheckpointSerializer() {
        // Builds a new serializer on each call; it must be able to read back whatever state
        // BatchOdpsSplitEnumerator checkpoints.
        return new BatchOdpsSplitEnumStateSerializer();
    }
}
