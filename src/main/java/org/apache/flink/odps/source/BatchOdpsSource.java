/*
 * Reads a table as a bounded source in two stages. On the enumerator side, the subclass created
 * here plans splits by building one batch read session and turning its input splits into row
 * ranges that carry the session id. On the task side each reader rebuilds that session from the
 * id, opens an Arrow reader from its current offset to the split end, and converts every batch row
 * into a GenericRowData by column name. All settings are final fields shared by both sides, and
 * each session request builds a fresh client from conf.
 */
package org.apache.flink.odps.source;

import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumState;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumStateSerializer;
import com.alibaba.ververica.connectors.odps.newsource.enumerator.BatchOdpsSplitEnumerator;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSourceReader;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSplitReaderBase;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.table.read.InputSplit;
import com.aliyun.odps.table.read.SplitReader;
import com.aliyun.odps.table.read.TableBatchReadSession;
import com.aliyun.odps.table.read.TableReadSessionBuilder;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.util.FlinkRuntimeException;

/**
 * Bounded source that reads a table through a read session of the table API, in Arrow batches.
 * A split is a row range [start, end) of the session, whose id it carries.
 */
public class BatchOdpsSource
        implements Source<RowData, OdpsSourceSplit, BatchOdpsSplitEnumState>, ResultTypeQueryable<RowData> {

    private static final long serialVersionUID = 1L;
    /**
     * Supplies the credentials, endpoint and project for every client that sessionBuilder creates.
     */
    private final OdpsConf conf;
    /**
     * Together with an empty partitions list, makes planning return no splits.
     */
    private final boolean isPartitionedTable;
    private final TableIdentifier identifier;
    /**
     * Each entry is parsed into a PartitionSpec when the planning session is built.
     */
    private final List<String> partitions;
    /** All selected columns in produced-row order, partition columns included. */
    private final List<Column> dataColumns;
    /**
     * Requested as partition columns and filtered out of the data columns sent to the session.
     */
    private final List<Column> partitionColumns;
    /**
     * Must be an InternalTypeInfo, since the reader casts it to derive the field types.
     */
    private final TypeInformation<RowData> producedTypeInfo;
    /**
     * Passed to createArrowReader for every split read.
     */
    private final int fetchCount;
    /**
     * Together with sleepTime, handed to the base reader that handles retries.
     */
    private final int retryTime;
    private final int sleepTime;
    private final boolean dynamicLoadBalance;
    private final OdpsSplitStrategy splitStrategy;
    private final CompressionCodec compressionCodec;
    /**
     * Used both as the session's byte split size and by the enumerator.
     */
    private final long requestSplitSizeInByte;
    /**
     * Target zone of TIMESTAMP_WITHOUT_TIME_ZONE values.
     */
    private final ZoneId zoneId;

    public BatchOdpsSource(
            OdpsConf conf,
            boolean isPartitionedTable,
            TableIdentifier identifier,
            List<String> partitions,
            List<Column> dataColumns,
            List<Column> partitionColumns,
            TypeInformation<RowData> producedTypeInfo,
            int fetchCount,
            int retryTime,
            int sleepTime,
            boolean dynamicLoadBalance,
            OdpsSplitStrategy splitStrategy,
            CompressionCodec compressionCodec,
            long requestSplitSizeInByte,
            ZoneId zoneId) {
        this.conf = conf;
        this.isPartitionedTable = isPartitionedTable;
        this.identifier = identifier;
        this.partitions = partitions;
        this.dataColumns = dataColumns;
        this.partitionColumns = partitionColumns;
        this.producedTypeInfo = producedTypeInfo;
        this.fetchCount = fetchCount;
        this.retryTime = retryTime;
        this.sleepTime = sleepTime;
        this.dynamicLoadBalance = dynamicLoadBalance;
        this.splitStrategy = splitStrategy;
        this.compressionCodec = compressionCodec;
        this.requestSplitSizeInByte = requestSplitSizeInByte;
        this.zoneId = zoneId;
    }

    @Override
    public Boundedness getBoundedness() {
        return Boundedness.BOUNDED;
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, BatchOdpsSplitEnumState> createEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext) {
        // Delegates with a null state, so fresh and restored enumerators are the same subclass.
        return restoreEnumerator(enumContext, null);
    }

    @Override
    public SplitEnumerator<OdpsSourceSplit, BatchOdpsSplitEnumState> restoreEnumerator(
            SplitEnumeratorContext<OdpsSourceSplit> enumContext, BatchOdpsSplitEnumState state) {
        return new BatchOdpsSplitEnumerator(enumContext, null, identifier.getTable(), partitions, state,
                dynamicLoadBalance, splitStrategy, requestSplitSizeInByte) {
            @Override
            protected List<OdpsSourceSplit> planSplits() {
                // Parallelism is read when the enumerator asks for splits, and it sizes the
                // ROW_OFFSET ranges.
                return BatchOdpsSource.this.planSplits(enumContext.currentParallelism());
            }
        };
    }

    /** BYTE_SIZE (the default here) takes the session's splits; ROW_OFFSET one row range per reader. */
    private List<OdpsSourceSplit> planSplits(int parallelism) {
        List<OdpsSourceSplit> splits = new ArrayList<>();
        // Returns without contacting the service, building neither a session nor any split.
        if (isPartitionedTable && partitions.isEmpty()) {
            return splits;
        }
        List<String> ptNames = names(partitionColumns);
        TableBatchReadSession session;
        try {
            // Data columns minus partition columns, so a partition column is never requested
            // twice.
            session = sessionBuilder()
                    .identifier(identifier)
                    .requiredDataColumns(names(dataColumns).stream()
                            .filter(n -> !ptNames.contains(n)).collect(Collectors.toList()))
                    .requiredPartitionColumns(ptNames)
                    .requiredPartitions(partitions.stream().map(PartitionSpec::new).collect(Collectors.toList()))
                    .splitByByteSize(requestSplitSizeInByte)
                    .buildBatchReadSession();
        } catch (IOException e) {
            // A planning failure becomes unchecked and fails the enumerator.
            throw new FlinkRuntimeException("Failed to create a read session of " + identifier, e);
        }
        List<InputSplit> inputSplits = new ArrayList<>();
        // Every strategy except ROW_OFFSET uses the session's own byte-size splits.
        if (splitStrategy != OdpsSplitStrategy.ROW_OFFSET) {
            inputSplits = session.getInputSplits();
        } else {
            long rows = session.getRecordCount();
            // Ceiling division: 10 rows and parallelism 4 give step 3 and ranges starting at 0, 3,
            // 6 and 9 with 3, 3, 3 and 1 rows; with 0 rows the loop never runs, and max keeps step
            // positive.
            long step = Math.max(1, (rows + parallelism - 1) / parallelism);
            for (long start = 0; start < rows; start += step) {
                // The min clips the last range to the rows left.
                inputSplits.add(session.getSplitByRowOffset(start, Math.min(step, rows - start)));
            }
        }
        for (InputSplit s : inputSplits) {
            // The end is exclusive, start plus count; the session id lets readers reopen this same
            // session.
            splits.add(new OdpsSourceSplit(
                    "", s.getRowStart(), s.getRowStart() + s.getRowCount(), session.getId()));
        }
        return splits;
    }

    private TableReadSessionBuilder sessionBuilder() {
        // Creates a new client for each builder, on the enumerator side and the reader side alike.
        return new TableReadSessionBuilder(
                new Odps(conf.getAccessId(), conf.getAccessKey(), conf.getEndpoint(), conf.getProject()));
    }

    private static List<String> names(List<Column> columns) {
        return columns.stream().map(Column::getName).collect(Collectors.toList());
    }

    @Override
    public SourceReader<RowData, OdpsSourceSplit> createReader(SourceReaderContext readerContext) {
        // Each split reader comes from ArrowSplitReader::new; the emitter forwards each row and
        // advances the split state's cursor once per row.
        return new OdpsSourceReader<RowData>(
                ArrowSplitReader::new,
                (row, output, state) -> {
                    output.collect(row);
                    state.advanceCursor();
                },
                readerContext.getConfiguration(),
                readerContext);
    }

    @Override
    public SimpleVersionedSerializer<OdpsSourceSplit> getSplitSerializer() {
        return new OdpsSourceSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<BatchOdpsSplitEnumState> getEnumeratorCheckpointSerializer() {
        return new BatchOdpsSplitEnumStateSerializer();
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return producedTypeInfo;
    }

    /** Reads the assigned splits one Arrow batch per fetch. */
    private class ArrowSplitReader extends OdpsSplitReaderBase<RowData, SplitReader<VectorSchemaRoot>> {

        /**
         * Field types in produced-row order; toRow pairs index i with dataColumns.get(i), so both
         * lists must match in count and order.
         */
        private final List<LogicalType> types =
                ((InternalTypeInfo<RowData>) producedTypeInfo).toRowType().getChildren();

        ArrowSplitReader() {
            // The retry count and sleep time go to the base reader.
            super(retryTime, sleepTime);
        }

        @Override
        protected boolean read(RecordsBySplits.Builder<RowData> result) throws IOException {
            // Loops until a batch or the end is returned; each failure goes to the base's retry
            // with the running count.
            for (int failures = 0; ; ) {
                try {
                    // The session and reader are rebuilt from the split's session id, starting at
                    // offset rather than the split start, so rows already returned are not read
                    // again.
                    if (reader == null) {
                        TableBatchReadSession session = sessionBuilder()
                                .withSessionId(split.getSessionId()).buildBatchReadSession();
                        reader = session.createArrowReader(
                                session.getSplitByRowOffset(offset, split.getEndOffset() - offset),
                                fetchCount, compressionCodec);
                    }
                    if (!reader.hasNext()) {
                        // True reports this split exhausted; false is returned after each batch.
                        return true;
                    }
                    VectorSchemaRoot root = reader.get();
                    for (int i = 0; i < root.getRowCount(); i++) {
                        // Each row is tagged with the current split's id.
                        result.add(split.splitId(), toRow(root, i));
                    }
                    // Advanced only after the whole batch has been added, so a reopened reader
                    // starts after it.
                    offset += root.getRowCount();
                    return false;
                } catch (Exception e) {
                    // The loop then tries again, reopening a reader only if the field is null.
                    retry(e, ++failures);
                }
            }
        }

        /** Fields follow the produced type; vectors are found by column name. */
        private RowData toRow(VectorSchemaRoot root, int row) {
            GenericRowData out = new GenericRowData(types.size());
            for (int i = 0; i < types.size(); i++) {
                // Vectors are looked up by name for each value, so the Arrow column order does not
                // matter.
                Object value = root.getVector(dataColumns.get(i).getName()).getObject(row);
                // Nulls skip conversion.
                out.setField(i, value == null ? null : toInternal(value, types.get(i)));
            }
            return out;
        }

        private Object toInternal(Object value, LogicalType type) {
            switch (type.getTypeRoot()) {
                case CHAR:
                case VARCHAR:
                    return StringData.fromString(value.toString());
                case DECIMAL:
                    DecimalType d = (DecimalType) type;
                    // DecimalData.fromBigDecimal returns null when the value does not fit the
                    // declared precision.
                    return DecimalData.fromBigDecimal((BigDecimal) value, d.getPrecision(), d.getScale());
                // Example: a wall time of 00:00 read with a zoneId of UTC+8 becomes 08:00.
                case TIMESTAMP_WITHOUT_TIME_ZONE:
                    // Arrow timestamps without a zone hold the instant as UTC wall-clock time.
                    return TimestampData.fromLocalDateTime(((LocalDateTime) value)
                            .atOffset(ZoneOffset.UTC).atZoneSameInstant(zoneId).toLocalDateTime());
                case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                    // The wall time is read as a UTC instant, with no shift to zoneId.
                    return TimestampData.fromInstant(((LocalDateTime) value).toInstant(ZoneOffset.UTC));
                default:
                    // Booleans, numbers, DATE (days) and bytes are Flink's internal values already.
                    return value;
            }
        }

        @Override
        protected void close(SplitReader<VectorSchemaRoot> reader) throws IOException {
            // Closes the reader that the base class passes in.
            reader.close();
        }
    }
}
