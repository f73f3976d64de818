/*
 * Defines an ODPS source whose mode depends on the start partition. With no start partition it
 * gives the pruned partitions to a static enumerator; otherwise it gives the start partition and a
 * discovery interval to a continuous enumerator. getBoundedness and the private helper
 * createOdpsSplitEnumerator apply the same emptiness test to startPartition, so the boundedness
 * reported to Flink always matches the enumerator type. Both enumerator entry points go through
 * that helper and differ only in whether checkpointed state is passed. Both enumerator kinds share
 * StreamingOdpsSplitEnumState as their checkpoint type.
 */
package com.alibaba.ververica.connectors.odps.newsource;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.ContinuousOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.StaticOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.StreamingOdpsSplitEnumState;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.StreamingOdpsSplitEnumStateSerializer;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;

/**
 * Implementation of {@link Source} that provides source supports streaming read partition file,
 * with RowData as output. Without a start partition the source is bounded.
 */
public class StreamingOdpsSource extends OdpsSourceBase<StreamingOdpsSplitEnumState> {
    private static final long serialVersionUID = 1L;
    /**
     * A null or empty value selects bounded mode; any other value selects continuous mode and is
     * passed to the continuous enumerator.
     */
    private final String startPartition;
    /**
     * Only the bounded enumerator receives this list; in continuous mode it is stored but never
     * passed on.
     */
    private final List<String> prunedPartitions;
    /**
     * Used only in continuous mode, where it is passed to ContinuousOdpsSplitEnumerator.
     */
    private final long discoveryIntervalInMs;

    public StreamingOdpsSource(
            OdpsConf odpsConf,
            boolean isPartitionedTable,
            String odpsTable,
            String startPartition,
            List<String> prunedPartitions,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            TypeInformation<RowData> producedTypeInfo,
            OdpsCompressOption compressOption,
            long fetchCount,
            long discoveryIntervalInMs,
            long retryTimes,
            long sleepTimesMs,
            OdpsModifiedTableOption modifiedTableOption) {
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
        this.startPartition = startPartition;
        // A non-partitioned table gets a one-element list holding an empty string in place of the
        // caller's list, the same as in BatchOdpsSource.
        if (isPartitionedTable) {
            this.prunedPartitions = prunedPartitions;
        } else {
            this.prunedPartitions = Collections.singletonList("");
        }
        this.discoveryIntervalInMs = discoveryIntervalInMs;
    }

    @Override
    public Boundedness getBoundedness() {
        // StringUtils.isEmpty treats both null and "" as empty. A start partition of "pt=1" gives
        // CONTINUOUS_UNBOUNDED, while null gives BOUNDED, and this test must stay the same as the
        // one in createOdpsSplitEnumerator.
        if (StringUtils.isEmpty(startPartition)) {
            return Boundedness.BOUNDED;
        } else {
            return Boundedness.CONTINUOUS_UNBOUNDED;
        }
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, StreamingOdpsSplitEnumState> createEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext) throws Exception {
        // A null state marks a fresh start, so the helper builds an enumerator without restored
        // state.
        return createOdpsSplitEnumerator(
                enumContext,
                odpsConf,
                odpsTable,
                startPartition,
                prunedPartitions,
                discoveryIntervalInMs,
                null);
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, StreamingOdpsSplitEnumState> restoreEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext,
            StreamingOdpsSplitEnumState odpsSplitEnumState)
            throws Exception {
        // Passes the checkpointed state along, but the mode is recomputed from the current
        // startPartition rather than read from that state.
        return createOdpsSplitEnumerator(
                enumContext,
                odpsConf,
                odpsTable,
                startPartition,
                prunedPartitions,
                discoveryIntervalInMs,
                odpsSplitEnumState);
    }

    /**
     * Its parameters shadow the fields of the same names; both callers pass the fields, so the
     * choice depends only on construction values plus the optional state.
     */
    private SplitEnumerator<OdpsSourceSplit, StreamingOdpsSplitEnumState> createOdpsSplitEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext,
            OdpsConf odpsConf,
            String odpsTable,
            String startPartition,
            List<String> prunedPartitions,
            long discoveryIntervalInMs,
            @Nullable StreamingOdpsSplitEnumState enumState) {
        boolean isBounded = StringUtils.isEmpty(startPartition);
        // Bounded mode: the static enumerator gets the pruned partitions but neither the start
        // partition nor the discovery interval.
        if (isBounded) {
            return enumState == null
                    ? new StaticOdpsSplitEnumerator(
                    enumContext, odpsConf, odpsTable, prunedPartitions)
                    : new StaticOdpsSplitEnumerator(
                    enumContext, odpsConf, odpsTable, prunedPartitions, enumState);
        } else {
            // Continuous mode: the enumerator gets the start partition and the discovery interval
            // but not the pruned partition list.
            return enumState == null
                    ? new ContinuousOdpsSplitEnumerator(
                    enumContext,
                    odpsConf,
                    odpsTable,
                    startPartition,
                    discoveryIntervalInMs)
                    : new ContinuousOdpsSplitEnumerator(
                    enumContext,
                    odpsConf,
                    odpsTable,
                    startPartition,
                    discoveryIntervalInMs,
                    enumState);
        }
    }

    @Override
    public SimpleVersionedSerializer<StreamingOdpsSplitEnumState> getEnumeratorCheckpointSerializer() {
        // One serializer serves both enumerator kinds, because both checkpoint
        // StreamingOdpsSplitEnumState.
        return new StreamingOdpsSplitEnumStateSerializer();
    }
}
