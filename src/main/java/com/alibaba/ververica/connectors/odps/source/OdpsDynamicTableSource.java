/*
 * Exposes an ODPS table to Flink SQL as a bounded or unbounded scan source and as a lookup
 * (dimension) source. The constructor reads the physical ODPS schema, validates the options and
 * derives the selected columns, their converters and the produced row type; projection push-down
 * recomputes those three from the narrowed schema. Partition push-down stores partition spec
 * strings that `getMatchedPartitions` later returns to whichever reader `getDataStream` builds.
 * That reader is chosen from `useNewApi`, the Flink runtime mode, `useArrow` and `executionMode`,
 * and its parallelism is either inferred from the table size or taken from configuration. Lookup
 * wraps a one-to-one or one-to-many row fetcher that preloads the whole table.
 */
package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.util.TableSchemaUtils;
import com.alibaba.ververica.connectors.odps.ODPSStreamSource;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.dim.One2ManyOdpsRowFetcher;
import com.alibaba.ververica.connectors.odps.dim.One2OneOdpsRowFetcher;
import com.alibaba.ververica.connectors.odps.newsource.StreamingOdpsSource;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.table.TableIdentifier;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.annotation.Experimental;
import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.odps.source.BatchOdpsSource;
import org.apache.flink.odps.source.OdpsSplitStrategy;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.DataStreamSource;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.config.ExecutionConfigOptions;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.ProviderContext;
import org.apache.flink.table.connector.source.DataStreamScanProvider;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.connector.source.LookupTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.TableFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsKeyGroupPrune;
import org.apache.flink.table.connector.source.abilities.SupportsPartitionPushDown;
import org.apache.flink.table.connector.source.abilities.SupportsProjectionPushDown;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.TableFunction;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

/**
 * Planner-facing source. Push-down callbacks (`applyProjection`, `applyPartitions`,
 * `applyKeyGroupPruner`) mutate this instance, so they must run before `getScanRuntimeProvider` or
 * `getLookupRuntimeProvider` read the derived state.
 */
public class OdpsDynamicTableSource
        implements ScanTableSource,
                LookupTableSource,
                SupportsProjectionPushDown,
                SupportsPartitionPushDown,
                SupportsKeyGroupPrune<RowData> {

    /**
     * Key handed to `ProviderContext.generateUid`, so the scan operator gets a stable uid when the
     * context can produce one.
     */
    public static final String ODPS_TRANSFORMATION = "odps";
    /**
     * Read only on the old-API path, where it is compared with "batch" and "stream"; any other
     * value makes `getDataStream` throw.
     */
    private final String executionMode;
    private final boolean exitAfterFinish;
    private final int sleepTime;
    private final int retryTime;
    private final int maxPartitionCount;
    private final int fetchCount;
    private final int maxLoadRetries;
    private final OdpsModifiedTableOption modifiedTableOption;
    private final String tableName;
    private final OdpsConf odpsConf;
    private final String odpsTable;
    private final int discoveryIntervalInMs;
    private final boolean useNewApi;
    private final String specificPartition;
    private final String startPartition;
    /**
     * Stays null until `applyPartitions` or `getMatchedPartitions` sets it. After that it acts as
     * a cache, and `copy` hands the same list reference to the copy.
     */
    private List<String> prunedPartitions;

    /**
     * Projected ODPS columns, one per field of `tableSchema`, kept index-aligned with
     * `columnDataConverters`; both are replaced together in `applyProjection`.
     */
    private ODPSColumn[] selectedColumns;
    private OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    private TypeInformation<RowData> producedTypeInfo;
    /**
     * True when the physical ODPS schema has partition columns. It decides whether partition lists
     * are queried at all and how parallelism inference measures data size.
     */
    protected final boolean isPartitionedTable;
    private final CacheConfig cacheConfig;
    private final OdpsCompressOption compressOption;

    /**
     * Boxed value; the constructor unboxes it in the positivity check, so a null throws
     * NullPointerException there.
     */
    private final Long maxRowCount;
    private final long maxCountPerReader;
    private final ODPSTableSchema physicalTableSchema;
    private final ReadableConfig flinkConf;

    /**
     * Starts as the declared table schema and is narrowed in place by `applyProjection`; `copy`
     * passes the narrowed schema on.
     */
    private TableSchema tableSchema;

    /**
     * Null unless the planner calls `applyKeyGroupPruner`; it is passed through unchanged to both
     * lookup fetchers.
     */
    private KeyGroupPruner<RowData> cachePartitioner;

    // Used for deserialize timestamp data from ODPS.
    private ZoneId zoneId;
    /**
     * Read only by the new-API batch branch, where it selects the `org.apache.flink.odps` batch
     * reader over the connector's own.
     */
    private final boolean useArrow;

    public OdpsDynamicTableSource(
            String executionMode,
            boolean useNewApi,
            boolean exitAfterFinish,
            String tableName,
            OdpsConf odpsConf,
            String odpsTable,
            TableSchema tableSchema,
            String specificPartition,
            String startPartition,
            CacheConfig cacheConfig,
            OdpsCompressOption compressOption,
            Long maxRowCount,
            long maxCountPerReader,
            int fetchCount,
            int maxPartitionCount,
            int discoveryIntervalInMs,
            int sleepTime,
            int retryTime,
            int maxLoadRetries,
            OdpsModifiedTableOption modifiedTableOption,
            ReadableConfig flinkConf,
            ZoneId zoneId,
            boolean useArrow) {
        this.executionMode = executionMode;
        this.useNewApi = useNewApi;
        this.exitAfterFinish = exitAfterFinish;
        this.tableName = tableName;
        this.odpsConf = odpsConf;
        this.odpsTable = odpsTable;
        // The physical schema is fetched before any other derivation, because the partition check,
        // column validation and partition-spec rebuilding all read it.
        this.physicalTableSchema = OdpsUtils.getOdpsTableSchema(odpsConf, odpsTable);

        this.isPartitionedTable = physicalTableSchema.isPartition();
        // A non-empty `startPartition` marks the unbounded mode, which only makes sense when new
        // partitions can appear, so it is rejected for non-partitioned tables.
        Preconditions.checkArgument(
                isPartitionedTable || StringUtils.isEmpty(startPartition),
                "Non-partitioned table can not be an unbounded source.");
        this.producedTypeInfo =
                InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType()); // data types of produced rows
        this.selectedColumns = OdpsUtils.validateAndGetProjectCols(physicalTableSchema, tableSchema); // columns to read data from ODPS
        // Uses the constructor argument `zoneId`; the field itself is assigned only at the end of
        // the constructor, so the field would still be null here.
        this.columnDataConverters =
                OdpsUtils.createColumnConverters(
                        selectedColumns, (RowType) tableSchema.toRowDataType().getLogicalType(), zoneId);
        this.specificPartition = specificPartition;
        this.startPartition = startPartition;
        this.cacheConfig = cacheConfig;

        this.compressOption = compressOption;
        this.maxRowCount = maxRowCount;
        this.maxCountPerReader = maxCountPerReader;
        this.fetchCount = fetchCount;
        this.tableSchema = tableSchema;
        this.maxPartitionCount = maxPartitionCount;
        this.discoveryIntervalInMs = discoveryIntervalInMs;
        this.maxLoadRetries = maxLoadRetries;
        this.modifiedTableOption = modifiedTableOption;

        // These checks run after the fields are assigned, so a failing value still throws
        // IllegalArgumentException before any scan or lookup uses it.
        Preconditions.checkArgument(
                maxPartitionCount > 0, "`maxPartitionCount` should be positive.");
        Preconditions.checkArgument(maxRowCount > 0, "`maxRowCount` should be positive.");
        Preconditions.checkArgument(maxLoadRetries > 0, "`maxLoadRetries` should be positive.");

        this.sleepTime = sleepTime;
        this.retryTime = retryTime;
        this.flinkConf = flinkConf;
        this.zoneId = zoneId;
        this.useArrow = useArrow;
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanContext scanContext) {
        // Wraps `getDataStream` so that the planner controls when the stream is built and can ask
        // about boundedness first.
        return new DataStreamScanProvider() {
            @Override
            public DataStream<RowData> produceDataStream(
                    ProviderContext providerContext, StreamExecutionEnvironment execEnv) {
                return getDataStream(providerContext, execEnv);
            }

            @Override
            public boolean isBounded() {
                // With the new API, boundedness depends only on `startPartition` being empty,
                // whatever the runtime mode. With the old API, only executionMode "batch" is
                // bounded.
                if (useNewApi) {
                    return StringUtils.isEmpty(startPartition);
                } else {
                    return executionMode.equals("batch");
                }
            }
        };
    }

    @SuppressWarnings("all")
    @VisibleForTesting
    DataStreamSource<RowData> getDataStream(
            ProviderContext providerContext, StreamExecutionEnvironment execEnv) {
        DataStreamSource<RowData> sourceStream;
        // For example, project "p1" and table name "t" give "OdpsSource-p1-t". The same name is
        // used as the source name in every branch.
        String sourceStreamName = "OdpsSource-" + odpsConf.getProject() + "-" + tableName;
        if (useNewApi) {
            // The Flink runtime mode, not `executionMode`, picks the reader here; AUTOMATIC falls
            // through to the UnsupportedOperationException below.
            RuntimeExecutionMode runtimeMode = flinkConf.get(ExecutionOptions.RUNTIME_MODE);
            if (runtimeMode == RuntimeExecutionMode.BATCH) {
                // Split behaviour for both batch readers comes from Flink options: dynamic load
                // balancing, split strategy, and split size converted to bytes.
                boolean dynamicLoadBalance = flinkConf.get(OdpsOptions.DYNAMIC_LOAD_BALANCE);
                long requestSplitSizeInByte = flinkConf.get(OdpsOptions.SPLIT_SIZE).getBytes();
                OdpsSplitStrategy odpsSplitStrategy =
                        flinkConf.get(OdpsOptions.SPLIT_STRATEGY);
                if (useArrow) {
                    // Partitions are resolved first because the partition columns to project are
                    // derived from this same list.
                    List<String> partitions = getMatchedPartitions();
                    ODPSColumn[] selectedPtColumns =
                            OdpsUtils.getSerializableSelectedPtColumns(this.physicalTableSchema, partitions);
                    // The Arrow reader takes its own configuration type, so the connection fields
                    // are copied into it one by one.
                    org.apache.flink.odps.util.OdpsConf conf =
                            new org.apache.flink.odps.util.OdpsConf(
                                    odpsConf.getAccessId(),
                                    odpsConf.getAccessKey(),
                                    odpsConf.getEndpoint(),
                                    odpsConf.getProject(),
                                    odpsConf.getTunnelEndpoint());

                    sourceStream =
                            execEnv.fromSource(
                                    new BatchOdpsSource(
                                            conf,
                                            isPartitionedTable,
                                            TableIdentifier.of(odpsConf.getProject(), odpsTable),
                                            partitions,
                                            OdpsUtils.toOdpsColumn(selectedColumns),
                                            OdpsUtils.toOdpsColumn(selectedPtColumns),
                                            producedTypeInfo,
                                            fetchCount,
                                            retryTime,
                                            sleepTime,
                                            dynamicLoadBalance,
                                            odpsSplitStrategy,
                                            flinkConf.get(OdpsOptions.COMPRESS_CODEC),
                                            requestSplitSizeInByte,
                                            zoneId),
                                    WatermarkStrategy.noWatermarks(),
                                    sourceStreamName);
                } else {
                    // The non-Arrow batch reader takes the connector's own converters, compression
                    // option and modified-table option instead of a codec and zone.
                    sourceStream =
                            execEnv.fromSource(
                                    new com.alibaba.ververica.connectors.odps.newsource.BatchOdpsSource(
                                            odpsConf,
                                            isPartitionedTable,
                                            odpsTable,
                                            getMatchedPartitions(),
                                            selectedColumns,
                                            columnDataConverters,
                                            producedTypeInfo,
                                            compressOption,
                                            fetchCount,
                                            retryTime,
                                            sleepTime,
                                            modifiedTableOption,
                                            dynamicLoadBalance,
                                            odpsSplitStrategy,
                                            requestSplitSizeInByte),
                                    WatermarkStrategy.noWatermarks(),
                                    sourceStreamName);
                }
            } else if (runtimeMode == RuntimeExecutionMode.STREAMING) {
                // Unbounded reader. When `startPartition` is set, `getMatchedPartitions` returns
                // an empty list, so `startPartition` alone decides where reading begins.
                sourceStream =
                        execEnv.fromSource(
                                new StreamingOdpsSource(
                                        odpsConf,
                                        isPartitionedTable,
                                        odpsTable,
                                        startPartition,
                                        getMatchedPartitions(),
                                        selectedColumns,
                                        columnDataConverters,
                                        producedTypeInfo,
                                        compressOption,
                                        fetchCount,
                                        discoveryIntervalInMs,
                                        retryTime,
                                        sleepTime,
                                        modifiedTableOption),
                                WatermarkStrategy.noWatermarks(),
                                sourceStreamName);
            } else {
                throw new UnsupportedOperationException(
                        "Unsupported runtime mode " + runtimeMode.name());
            }
        } else {
            // On the old API, unbounded reading from a start partition is refused outright, before
            // `executionMode` is even checked.
            if (StringUtils.isNotEmpty(startPartition)) {
                throw new TableException(
                        "Continuous ODPS source without 'useNewApi' is not "
                                + "supported in 'odps' connector, use 'continuous-odps' instead");
            } else if (executionMode.equals("stream")) {
                // Legacy SourceFunction-based reader used when executionMode is "stream"; the
                // matched partitions are resolved at this point and fixed from then on.
                ODPSStreamSource sourceFunc =
                        new ODPSStreamSource(
                                odpsConf,
                                odpsTable,
                                selectedColumns,
                                columnDataConverters,
                                getMatchedPartitions(),
                                compressOption,
                                producedTypeInfo,
                                sleepTime,
                                retryTime);
                // Makes the source function end once all data is read instead of staying idle;
                // what the function does internally is up to `ODPSStreamSource`.
                if (exitAfterFinish) {
                    sourceFunc.enableExitAfterReadFinished();
                }
                sourceStream = execEnv.addSource(sourceFunc, sourceStreamName);
            } else if (executionMode.equals("batch")) {
                // Legacy InputFormat reader. The partition list becomes an array, which is empty
                // for a non-partitioned table.
                sourceStream =
                        execEnv.createInput(
                                new ODPSInputFormat(
                                        odpsConf,
                                        odpsTable,
                                        selectedColumns,
                                        columnDataConverters,
                                        isPartitionedTable,
                                        getMatchedPartitions().toArray(new String[0]),
                                        compressOption));
                // `createInput` takes no name here, so the name is set afterwards to match the
                // other branches.
                sourceStream.name(sourceStreamName);
            } else {
                throw new TableException("Unsupported Blink environment: " + executionMode);
            }
        }

        // setParallelism should be called after source function creation
        int parallelism;
        // When inference is on (the default), parallelism comes from the estimated projected data
        // size; otherwise the table default parallelism option is used as is.
        if (flinkConf.get(TABLE_EXEC_INFER_SOURCE_PARALLELISM_ENABLED)) {
            parallelism = inferParallelism();
        } else {
            parallelism = flinkConf.get(ExecutionConfigOptions.TABLE_EXEC_RESOURCE_DEFAULT_PARALLELISM);
        }
        sourceStream.setParallelism(parallelism);
        // The uid is set only when the provider context generates one; otherwise Flink assigns its
        // own.
        providerContext
                .generateUid(ODPS_TRANSFORMATION)
                .ifPresent(sourceStream::uid);
        return sourceStream;
    }

    @Override
    public LookupRuntimeProvider getLookupRuntimeProvider(LookupContext context) {
        // Only the ALL cache strategy is accepted, because both fetchers load the table up front
        // rather than querying it per key.
        if (!cacheConfig.getCacheStrategy().isAllCache()) {
            ErrorUtils.throwException(
                    ConnectorErrors.INST.onlySupportedCacheStrategyError("ODPS dim", "ALL"));
        }

        // Maps each lookup key index path to a field name. For example, keys {{2}} over fields [a,
        // b, c] give ["c"].
        String[] lookupKeys = new String[context.getKeys().length];
        for (int i = 0; i < lookupKeys.length; ++i) {
            int[] innerKeyArr = context.getKeys()[i];
            // Each key path must have length one, because nested fields cannot be used as ODPS
            // lookup keys.
            Preconditions.checkArgument(
                    innerKeyArr.length == 1, "ODPS do not support nested lookup keys");
            lookupKeys[i] = tableSchema.getFieldNames()[innerKeyArr[0]];
        }

        RowType rowType = (RowType) tableSchema.toPhysicalRowDataType().getLogicalType();
        // If the lookup keys form a valid primary key, each key matches at most one row and the
        // one-to-one fetcher is used; otherwise the one-to-many fetcher is used.
        boolean hasPrimaryKey = SourceUtils.hasValidPrimaryKey(tableSchema, lookupKeys);
        // A lookup reads only the `specificPartition` condition, not partitions pruned by
        // push-down; an empty condition list is passed when no partition is given.
        List<String> partitionConditions =
                StringUtils.isEmpty(specificPartition)
                        ? Collections.emptyList()
                        : Collections.singletonList(specificPartition);
        FlatMapFunction<RowData, RowData> fetcher;
        // Both fetchers take identical arguments; only the fetcher class differs.
        if (hasPrimaryKey) {
            fetcher =
                    new One2OneOdpsRowFetcher(
                            tableName,
                            odpsConf,
                            odpsTable,
                            rowType,
                            selectedColumns,
                            columnDataConverters,
                            lookupKeys,
                            isPartitionedTable,
                            cacheConfig,
                            partitionConditions,
                            cachePartitioner,
                            maxRowCount,
                            maxCountPerReader,
                            maxLoadRetries,
                            compressOption);
        } else {
            fetcher =
                    new One2ManyOdpsRowFetcher(
                            tableName,
                            odpsConf,
                            odpsTable,
                            rowType,
                            selectedColumns,
                            columnDataConverters,
                            lookupKeys,
                            isPartitionedTable,
                            cacheConfig,
                            partitionConditions,
                            cachePartitioner,
                            maxRowCount,
                            maxCountPerReader,
                            maxLoadRetries,
                            compressOption);
        }

        // Adapts the FlatMapFunction fetcher to the TableFunction shape the lookup provider
        // expects.
        TableFunction<RowData> lookupFunc = new LookupFunctionWrapper(fetcher);
        return TableFunctionProvider.of(lookupFunc);
    }

    @Override
    public DynamicTableSource copy() {
        // The copy is built through the constructor, so the schema lookup, validation and
        // derivation of columns and converters run again from the already-projected `tableSchema`.
        OdpsDynamicTableSource newSource =
                new OdpsDynamicTableSource(
                        executionMode,
                        useNewApi,
                        exitAfterFinish,
                        tableName,
                        odpsConf,
                        odpsTable,
                        tableSchema,
                        specificPartition,
                        startPartition,
                        cacheConfig,
                        compressOption,
                        maxRowCount,
                        maxCountPerReader,
                        fetchCount,
                        maxPartitionCount,
                        discoveryIntervalInMs,
                        sleepTime,
                        retryTime,
                        maxLoadRetries,
                        modifiedTableOption,
                        flinkConf,
                        zoneId,
                        useArrow);
        // Push-down state that the constructor does not take is carried over by reference, so the
        // copy and the original share the pruned list.
        newSource.prunedPartitions = this.prunedPartitions;
        newSource.cachePartitioner = this.cachePartitioner;
        return newSource;
    }

    @Override
    public String asSummaryString() {
        // `specificPartition` takes precedence over `startPartition`. For example, table "t" with
        // partition "ds=a" gives "ODPS-Source: table [t]-partition [ds=a]".
        String partitionDetail = "";
        if (StringUtils.isNotEmpty(specificPartition)) {
            partitionDetail = String.format("-partition [%s]", specificPartition);
        } else if (StringUtils.isNotEmpty(startPartition)) {
            partitionDetail = String.format("-startPartition [%s]", startPartition);
        }
        return String.format("ODPS-Source: table [%s]%s", tableName, partitionDetail);
    }

    @Override
    public boolean supportsNestedProjection() {
        // Because nested projection is off, each entry that `applyProjection` receives is a single
        // top-level field index.
        return false;
    }

    @Override
    public void applyProjection(int[][] fields) {
        // Narrowing the schema invalidates the produced type, the selected columns and the
        // converters, so all three are rebuilt in the same way as in the constructor.
        tableSchema = TableSchemaUtils.projectSchema(tableSchema, fields);
        this.producedTypeInfo =
                InternalTypeInfo.of(tableSchema.toRowDataType().getLogicalType());
        this.selectedColumns = OdpsUtils.validateAndGetProjectCols(physicalTableSchema, tableSchema);
        this.columnDataConverters =
                OdpsUtils.createColumnConverters(
                        selectedColumns, (RowType) tableSchema.toRowDataType().getLogicalType(), zoneId);
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // ODPS reads only append rows; no updates or deletes are emitted.
        return ChangelogMode.insertOnly();
    }

    /**
     * Target bytes per source subtask for inference; the default 512 MiB is 536,870,912 bytes.
     */
    @Experimental
    public static final ConfigOption<MemorySize>
            TABLE_EXEC_ODPS_INFER_SOURCE_PARALLELISM_SIZE_PER_PARALLELISM =
                    ConfigOptions.key("table.exec.odps.infer-source-parallelism.size-per-parallelism")
                            .defaultValue(MemorySize.ofMebiBytes(512))
                            .withDescription("Size of data for each source parallelism to handle.");

    // Switches of source parallelism inference (Apache Flink's ExecutionConfigOptions lacks them).
    public static final ConfigOption<Boolean> TABLE_EXEC_INFER_SOURCE_PARALLELISM_ENABLED =
            ConfigOptions.key("table.exec.infer-source-parallelism.enabled")
                    .defaultValue(true)
                    .withDescription("Whether to infer the source parallelism from the data size.");

    /**
     * Lower clamp for the inferred parallelism; `inferParallelism` rejects values below 1.
     */
    public static final ConfigOption<Integer> TABLE_EXEC_INFER_SOURCE_PARALLELISM_MIN =
            ConfigOptions.key("table.exec.infer-source-parallelism.min")
                    .defaultValue(1)
                    .withDescription("Lower bound of the inferred source parallelism.");

    /**
     * Upper clamp for the inferred parallelism; `inferParallelism` rejects values below the min.
     */
    public static final ConfigOption<Integer> TABLE_EXEC_INFER_SOURCE_PARALLELISM_MAX =
            ConfigOptions.key("table.exec.infer-source-parallelism.max")
                    .defaultValue(1000)
                    .withDescription("Upper bound of the inferred source parallelism.");

    @VisibleForTesting
    ODPSColumn[] getSelectedColumns() {
        return this.selectedColumns;
    }

    @VisibleForTesting
    List<String> getMatchedPartitions() {
        // In unbounded mode any pruned list is discarded and replaced by an empty one, so the
        // streaming reader gets no fixed partition set.
        if (StringUtils.isNotEmpty(startPartition)) {
            prunedPartitions = Collections.emptyList();
        }
        // Lazy resolution: the first call queries ODPS via `getSpecificPartitions` and caches the
        // result, and later calls return the cached list.
        prunedPartitions =
                prunedPartitions == null ? getSpecificPartitions() : prunedPartitions;
        // The partition count limit applies only to the old API; new-API readers accept any number
        // of matched partitions.
        if (!useNewApi && prunedPartitions.size() > maxPartitionCount) {
            throw new TableException(
                    String.format(
                            "The number of matched partitions [%d] exceeds the default "
                                    + "limit of [%d]! \nPlease confirm whether you need to read "
                                    + "all these partitions, if you really need it, you can increase"
                                    + " the `maxPartitionCount` in DDL's with options.",
                            prunedPartitions.size(), maxPartitionCount));
        }
        return prunedPartitions;
    }

    @Override
    public Optional<List<Map<String, String>>> listPartitions() {
        // Partition push-down is refused in unbounded mode, because the partition set keeps
        // growing after planning.
        if (StringUtils.isNotEmpty(startPartition)) {
            throw new TableException(
                    "Partition push-down should not be used in unbounded odps source.");
        }
        // Each partition string has the form "k1=v1,k2=v2". For example, "ds=a,hh=b" becomes the
        // map {ds=a, hh=b} that the planner filters.
        List<String> allPartitions = getSpecificPartitions();
        List<Map<String, String>> partitions =
                allPartitions.stream()
                        .map(
                                p -> {
                                    Map<String, String> spec = new HashMap<>();
                                    Arrays.stream(p.split(","))
                                            .forEach(
                                                    pair -> {
                                                        String[] kv = pair.split("=");
                                                        spec.put(kv[0], kv[1]);
                                                    });
                                    return spec;
                                })
                        .collect(Collectors.toList());
        return Optional.of(partitions);
    }

    @Override
    public void applyPartitions(List<Map<String, String>> remainingPartitions) {
        // Rebuilds spec strings in the physical schema's partition-column order, whatever the map
        // order is, and skips columns absent from the map. For example, {hh=b, ds=a} with columns
        // ds and hh gives "ds=a,hh=b".
        this.prunedPartitions =
                remainingPartitions.stream()
                        .map(
                                spec -> {
                                    StringBuilder sb = new StringBuilder();
                                    boolean isFirst = true;
                                    for (ODPSColumn odpsColumn : physicalTableSchema.getColumns()) {
                                        if (odpsColumn.isPartition()) {
                                            String value = spec.get(odpsColumn.getName());
                                            if (value != null) {
                                                if (!isFirst) {
                                                    sb.append(",");
                                                }
                                                sb.append(odpsColumn.getName())
                                                        .append("=")
                                                        .append(value);
                                                isFirst = false;
                                            }
                                        }
                                    }
                                    return sb.toString();
                                })
                        .collect(Collectors.toList());
    }

    /**
     * A non-partitioned table yields an empty mutable list. Otherwise ODPS is asked for the
     * partitions matching `specificPartition`, or all partitions when it is empty.
     */
    private List<String> getSpecificPartitions() {
        if (!isPartitionedTable) {
            return new ArrayList<>();
        } else {
            List<String> conditions = new ArrayList<>();
            if (StringUtils.isNotEmpty(specificPartition)) {
                conditions.add(specificPartition);
            }
            return OdpsUtils.getMatchedPartitions(
                    odpsConf, odpsTable, conditions, true, true);
        }
    }

    @Override
    public void applyKeyGroupPruner(KeyGroupPruner<RowData> cachePartitioner) {
        this.cachePartitioner = cachePartitioner;
    }

    /**
     * Estimates the bytes the projected columns occupy, divides by the per-subtask size, and
     * clamps the result between the configured min and max.
     */
    private int inferParallelism() {
        long bytesPerParallelism =
                flinkConf.get(TABLE_EXEC_ODPS_INFER_SOURCE_PARALLELISM_SIZE_PER_PARALLELISM)
                        .getBytes();
        long dataSizeInBytes;
        long recordCount;
        if (isPartitionedTable) {
            // Sizes are summed over all partitions matching `specificPartition`, not over the list
            // left after partition push-down.
            String[] partitions = getSpecificPartitions().toArray(new String[0]);
            dataSizeInBytes = OdpsUtils.getPartitionsTotalSize(odpsConf, odpsTable, partitions);
            recordCount = OdpsUtils.getPartitionsTotalRecordCount(odpsConf, odpsTable, partitions);
        } else {
            dataSizeInBytes = OdpsUtils.getTableSize(odpsConf, odpsTable);
            recordCount = OdpsUtils.getTableRecordCount(odpsConf, odpsTable);
        }
        // Scales the stored size by the share of the estimated row width that the projection
        // keeps. For example, 25 of 100 estimated bytes on 4 GiB gives 1 GiB.
        long physicalRowSize =
                estimateRowSize(physicalTableSchema.getColumns().toArray(new ODPSColumn[0]));
        long projectedRowSize = estimateRowSize(selectedColumns);
        dataSizeInBytes = (long) Math.ceil(1.0 * projectedRowSize / physicalRowSize * dataSizeInBytes);

        // A floor from rows times projected width. With 10,000,000 rows × 25 bytes = 250,000,000,
        // the 1 GiB estimate is kept.
        dataSizeInBytes = Math.max(dataSizeInBytes, recordCount * projectedRowSize);

        // Ceiling division. For example, 1,073,741,824 / 536,870,912 gives 2, and an empty table
        // gives 0, which the next line raises to 1.
        int inferred = (int) Math.ceil(1.0 * dataSizeInBytes / bytesPerParallelism);
        inferred = Math.max(1, inferred);
        int minInferredResult =
                flinkConf.get(TABLE_EXEC_INFER_SOURCE_PARALLELISM_MIN);
        int maxInferredResult =
                flinkConf.get(TABLE_EXEC_INFER_SOURCE_PARALLELISM_MAX);
        // The bounds are validated only when inference runs, so a bad min or max goes unnoticed
        // while inference is disabled.
        Preconditions.checkArgument(
                minInferredResult >= 1,
                "Source inference min parallelism cannot be less than 1");
        Preconditions.checkArgument(
                maxInferredResult >= minInferredResult,
                "Source inference max parallelism cannot be less than "
                        + "source inference min parallelism");
        // Max is applied before min, so the min wins if both apply. For example, with min 1 and
        // max 1000, an inferred 2 stays 2.
        return Math.max(
                Math.min(inferred, maxInferredResult), minInferredResult);
    }

    /**
     * Sums each column's estimated serialized size; an empty array yields 0. Only the ratio and
     * product with these sums matter, not their absolute accuracy.
     */
    private long estimateRowSize(ODPSColumn[] columns) {
        long result = 0;
        for (ODPSColumn column : columns) {
            result += column.getSerializableOdpsTypeInfo().getEstimateSize();
        }
        return result;
    }
}
