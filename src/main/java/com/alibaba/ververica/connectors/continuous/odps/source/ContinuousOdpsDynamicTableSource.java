/*
 * Exposes a partitioned ODPS table as an unbounded, insert-only Flink scan source. The constructor
 * fetches the ODPS table schema and rejects non-partitioned tables and an empty start partition.
 * It then derives the selected ODPS columns, their converters and the produced row type from the
 * Flink schema, and applyProjection recomputes the same three after narrowing that schema.
 * getScanRuntimeProvider uses useNewApi to choose between a StreamingOdpsSource and the legacy
 * ContinuousODPSStreamSource, and both receive this derived state. copy goes back through the
 * constructor, so the ODPS schema is fetched again.
 */
package com.alibaba.ververica.connectors.continuous.odps.source;

import com.alibaba.ververica.connectors.common.util.TableSchemaUtils;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.newsource.StreamingOdpsSource;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.time.ZoneId;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.ProviderContext;
import org.apache.flink.table.connector.source.DataStreamScanProvider;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsProjectionPushDown;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

/** Unbounded scan source that subscribes new partitions of a partitioned ODPS table. */
public class ContinuousOdpsDynamicTableSource
        implements ScanTableSource, SupportsProjectionPushDown {

    private final String tableName;
    private final OdpsConf odpsConf;
    private final String odpsTable;
    private final int retryTimes;
    private final int sleepTimeMs;
    /**
     * Non-final because applyProjection replaces it; selectedColumns, columnDataConverters,
     * producedTypeInfo and tableSchema must always describe the same columns.
     */
    private ODPSColumn[] selectedColumns;
    private OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    private TypeInformation<RowData> producedTypeInfo;
    private final boolean useNewApi;
    private final int subscribeIntervalSec;
    private final String startPartition;
    private final int fetchCount;
    private final OdpsCompressOption compressOption;
    private final OdpsModifiedTableOption modifiedTableOption;

    /**
     * Schema obtained from ODPS, used to check partitioning and to map Flink columns to ODPS
     * columns; projection never changes it.
     */
    private final ODPSTableSchema physicalTableSchema;

    /**
     * Current Flink schema, narrowed by applyProjection; copy passes this projected schema to the
     * new instance, so pushed-down projection survives copying.
     */
    private TableSchema tableSchema;
    private final ZoneId zoneId;

    public ContinuousOdpsDynamicTableSource(
            boolean useNewApi,
            String tableName,
            OdpsConf odpsConf,
            String odpsTable,
            int retryTimes,
            int sleepTimeMs,
            TableSchema tableSchema,
            int subscribeIntervalSec,
            String startPartition,
            int fetchCount,
            OdpsCompressOption compressOption,
            OdpsModifiedTableOption modifiedTableOption,
            ZoneId zoneId) {
        this.tableName = tableName;
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        this.useNewApi = useNewApi;
        // Uses odpsConf to obtain the table schema during construction, and again on every copy.
        this.physicalTableSchema = OdpsUtils.getOdpsTableSchema(odpsConf, odpsTable);

        // Only partitioned tables are accepted because the source follows new partitions; the
        // message names the Flink table, not odpsTable.
        Preconditions.checkArgument(
                physicalTableSchema.isPartition(),
                "could not subscribe new partitions for non-partition table %s!",
                tableName);
        // StringUtils.isNotEmpty rejects both null and the empty string.
        Preconditions.checkArgument(
                StringUtils.isNotEmpty(startPartition),
                "StartPartition is required for Continuous-ODPS source.");

        this.producedTypeInfo =
                InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
        // OdpsUtils derives the ODPS columns that correspond to the Flink schema's fields and
        // validates them against the physical schema.
        this.selectedColumns =
                OdpsUtils.validateAndGetProjectCols(physicalTableSchema, tableSchema);
        // Uses the zoneId parameter because the field is not assigned until further down.
        this.columnDataConverters =
                OdpsUtils.createColumnConverters(
                        selectedColumns, (RowType) tableSchema.toRowDataType().getLogicalType(), zoneId);

        this.retryTimes = retryTimes;
        this.sleepTimeMs = sleepTimeMs;
        this.tableSchema = tableSchema;
        this.subscribeIntervalSec = subscribeIntervalSec;
        this.startPartition = startPartition;
        this.fetchCount = fetchCount;
        this.compressOption = compressOption;
        this.modifiedTableOption = modifiedTableOption;
        this.zoneId = zoneId;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // Emits inserts only; no updates or deletes are produced.
        return ChangelogMode.insertOnly();
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        // Both branches use the same derived columns, converters, compression, retry and interval
        // settings, but only the new-API branch uses fetchCount and modifiedTableOption.
        if (useNewApi) {
            return new DataStreamScanProvider() {
                @Override
                public DataStream<RowData> produceDataStream(
                        ProviderContext providerContext, StreamExecutionEnvironment execEnv) {
                    // The partition flag is always true here because the constructor rejected
                    // non-partitioned tables. The interval is converted from seconds to
                    // milliseconds, so 30 becomes 30000, and the long literal keeps the product
                    // from overflowing int.
                    StreamingOdpsSource odpsSource =
                            new StreamingOdpsSource(
                                    odpsConf,
                                    physicalTableSchema.isPartition(),
                                    odpsTable,
                                    startPartition,
                                    Collections.emptyList(),
                                    selectedColumns,
                                    columnDataConverters,
                                    producedTypeInfo,
                                    compressOption,
                                    fetchCount,
                                    subscribeIntervalSec * 1000L,
                                    retryTimes,
                                    sleepTimeMs,
                                    modifiedTableOption);
                    // No watermarks are generated, and the summary string serves as the source
                    // name.
                    return execEnv.fromSource(
                            odpsSource, WatermarkStrategy.noWatermarks(), asSummaryString());
                }

                @Override
                public boolean isBounded() {
                    // Reports an unbounded stream, so the job runs as continuous streaming.
                    return false;
                }
            };
        } else {
            // The false flag declares the legacy source unbounded; odpsTable, not the Flink
            // tableName, is passed as the table to read.
            return SourceFunctionProvider.of(
                    new ContinuousODPSStreamSource(
                            odpsConf,
                            odpsTable,
                            selectedColumns,
                            columnDataConverters,
                            producedTypeInfo,
                            compressOption,
                            sleepTimeMs,
                            retryTimes,
                            startPartition,
                            subscribeIntervalSec),
                    false);
        }
    }

    @Override
    public DynamicTableSource copy() {
        // Rebuilding through the constructor recomputes columns, converters and type info from the
        // current, possibly projected tableSchema.
        return new ContinuousOdpsDynamicTableSource(
                useNewApi,
                tableName,
                odpsConf,
                odpsTable,
                retryTimes,
                sleepTimeMs,
                tableSchema,
                subscribeIntervalSec,
                startPartition,
                fetchCount,
                compressOption,
                modifiedTableOption,
                zoneId);
    }

    @Override
    public String asSummaryString() {
        // For example, table orders with start partition pt=1 gives "Continuous-ODPS-Source:
        // orders-pt=1".
        return String.format("Continuous-ODPS-Source: %s-%s", odpsTable, startPartition);
    }

    @Override
    public boolean supportsNestedProjection() {
        // Only top-level fields can be pruned; nested field paths are not pushed down.
        return false;
    }

    @Override
    public void applyProjection(int[][] indices) {
        // The schema is narrowed first because the three derivations below read the projected
        // tableSchema; skipping any of them would leave rows shaped for the old column set.
        this.tableSchema = TableSchemaUtils.projectSchema(tableSchema, indices);
        this.selectedColumns =
                OdpsUtils.validateAndGetProjectCols(physicalTableSchema, tableSchema);
        this.producedTypeInfo =
                InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
        // Reads the zoneId field, which the constructor has already set.
        this.columnDataConverters =
                OdpsUtils.createColumnConverters(
                        selectedColumns, (RowType) tableSchema.toRowDataType().getLogicalType(), zoneId);
    }
}
