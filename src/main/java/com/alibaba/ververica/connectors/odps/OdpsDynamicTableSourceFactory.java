/*
 * Turns a Flink SQL table declaration into an OdpsDynamicTableSource. After normalizing the
 * context and validating options against the two sets declared below, it reads connection settings
 * into an OdpsConf and takes the physical columns of the schema. It then resolves cache, retry,
 * partition and compression settings, rejects conflicting partition choices, and hands everything
 * to the source constructor. Dimension-table cache options from the same configuration end up in a
 * CacheConfig.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.odps.source.OdpsDynamicTableSource;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;

import static com.alibaba.ververica.connectors.common.dim.DimOptions.BINARY_CACHE_OPTION;
import static com.alibaba.ververica.connectors.common.dim.DimOptions.CACHE_TTL;
import static com.alibaba.ververica.connectors.common.dim.DimOptions.CACHE_TYPE;
import static com.alibaba.ververica.connectors.common.dim.DimOptions.MAX_CACHE_SIZE;
import static com.alibaba.ververica.connectors.common.dim.DimOptions.MAX_ROW_COUNT;
import static com.alibaba.ververica.connectors.common.dim.DimOptions.parseTimeRangeBlacklist;
import static com.alibaba.ververica.connectors.common.table.VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY;
import static com.alibaba.ververica.connectors.common.table.VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH;
import static com.alibaba.ververica.connectors.common.table.VervericaTableOptions.USE_NEW_API;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.COMPRESS_ALGORITHM;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.COMPRESS_CODEC;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.COMPRESS_LEVEL;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.COMPRESS_STRATEGY;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.DYNAMIC_LOAD_BALANCE;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.FETCH_COUNT;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.MAX_COUNT_PER_READER;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.MAX_PARTITION_COUNT;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.MAX_RELOAD_RETRIES;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.MODIFIED_TABLE_OPERATION;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.PARTITION;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.QUOTA_NAME;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.RETRY_TIME;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.SCHEMA_NAME;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.SLEEP_MILLIS;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.SPLIT_SIZE;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.SPLIT_STRATEGY;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.START_PARTITION;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.SUBSCRIBE_INTERVAL_IN_SEC;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.TUNNEL_END_POINT;
import static com.alibaba.ververica.connectors.odps.OdpsOptions.USE_ARROW;

/**
 * Factory for creating {@link OdpsDynamicTableSource}.
 */
public class OdpsDynamicTableSourceFactory implements DynamicTableSourceFactory {

	/**
	 * Same identifier as the sink factory; Flink tells them apart by the factory interface each
	 * implements.
	 */
	public static final String IDENTIFIER = "odps";

	@Override
	public DynamicTableSource createDynamicTableSource(Context context) {
		// All options and the schema below are read from the normalized context.
		Context normalizedContext = ContextUtil.normalizeContext(this, context);

		FactoryUtil.TableFactoryHelper helper =
			FactoryUtil.createTableFactoryHelper(this, normalizedContext);
		ReadableConfig config = helper.getOptions();
		// Runs before any option is read, so missing required keys or undeclared keys fail here
		// instead of deep in the source.
		helper.validate();

		final OdpsConf odpsConf = OdpsUtils.createOdpsConf(config);
		// Only physical columns are kept, so computed columns declared on the table never reach
		// the source.
		final TableSchema tableSchema =
			TableSchemaUtils.getPhysicalSchema(normalizedContext.getCatalogTable().getSchema());
		String mode = config.get(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
		// tableName is the Flink catalog object name, while odpsTable is the name configured for
		// the ODPS side; the two may differ.
		String tableName = normalizedContext.getObjectIdentifier().getObjectName();
		String odpsTable = config.get(OdpsOptions.TABLE_NAME);
		final long maxRowCount;
		// Prefer the row count option if set, otherwise fall back to the cache size option
		if (((Configuration) config).contains(MAX_ROW_COUNT)) {
			maxRowCount = config.get(MAX_ROW_COUNT);
		} else {
			maxRowCount = config.get(MAX_CACHE_SIZE);
		}
		long cacheTTL = config.get(CACHE_TTL);
		boolean exitAfterFinish = config.get(OPTIONAL_EXIT_AFTER_FINISH);
		int retryTimes = config.get(RETRY_TIME);
		int sleepMillis = config.get(SLEEP_MILLIS);
		int maxPartitionCount = config.get(MAX_PARTITION_COUNT);
		// The option is in seconds, so 60 becomes 60000 ms; the int multiplication overflows above
		// 2147483 seconds.
		int discoveryIntervalInMs = config.get(SUBSCRIBE_INTERVAL_IN_SEC) * 1000;
		boolean binaryCacheEnabled = config.get(BINARY_CACHE_OPTION);
		boolean useNewApi = config.get(USE_NEW_API);
		int fetchCnt = config.get(FETCH_COUNT);
		int maxLoadRetries = config.get(MAX_RELOAD_RETRIES);
		long maxCountPerReader = config.get(MAX_COUNT_PER_READER);
		String specificPartition = config.get(PARTITION);
		String startPartition = config.get(START_PARTITION);
		boolean useArrow = config.get(USE_ARROW);
		// A fixed partition and a continuous start partition are exclusive; an empty string counts
		// as unset for both.
		if (StringUtils.isNotEmpty(specificPartition) && StringUtils.isNotEmpty(startPartition)) {
			throw new IllegalArgumentException(
				"'partition' and 'startPartition' can not be specified for ODPS source " +
					"at the same time.");
		}

		// A start partition means continuous reading, which only the new API path supports.
		if (StringUtils.isNotEmpty(startPartition) && !useNewApi) {
			throw new IllegalArgumentException("continuous odps source can only work with new api " +
				"(i.e., 'useNewApi' = 'true').");
		}

		// The configured blacklist string is parsed into pairs of longs by
		// parseTimeRangeBlacklist.
		List<Tuple2<Long, Long>> timeRangeBlacklist =
			parseTimeRangeBlacklist(config.get(OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST));
		// The cache strategy is built from the binary-cache flag and TTL, and the parsed blacklist
		// is attached to it.
		CacheConfig cacheConfig = new CacheConfig(
			CacheStrategy.all(binaryCacheEnabled, cacheTTL),
			timeRangeBlacklist, -1);
		// The three compression options are combined into one serializable OdpsCompressOption that
		// the source receives.
		OdpsCompressOption compressOption = new OdpsCompressOption(
			config.get(COMPRESS_ALGORITHM),
			config.get(COMPRESS_LEVEL),
			config.get(COMPRESS_STRATEGY));

		// The option value is already an OdpsModifiedTableOption, so no string parsing happens
		// here.
		OdpsModifiedTableOption modifiedTableOption = config.get(MODIFIED_TABLE_OPERATION);

		// Arguments are positional and several neighbours share a type (int, long, boolean), so a
		// reordering here compiles but swaps settings. The zone id is read from the original
		// context, while the configuration passed before it comes from the normalized one.
		return new OdpsDynamicTableSource(
			mode,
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
			fetchCnt,
			maxPartitionCount,
			discoveryIntervalInMs,
			sleepMillis,
			retryTimes,
			maxLoadRetries,
			modifiedTableOption,
			normalizedContext.getConfiguration(),
			OdpsUtils.getZoneIdFromConfig(context.getConfiguration()),
			useArrow);
	}

	@Override
	public String factoryIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		// Same five required keys as the sink factory: endpoint, project, table and the access
		// credentials.
		Set<ConfigOption<?>> requiredOptions = new HashSet<>();
		requiredOptions.add(OdpsOptions.END_POINT);
		requiredOptions.add(OdpsOptions.PROJECT_NAME);
		requiredOptions.add(OdpsOptions.TABLE_NAME);
		requiredOptions.add(OdpsOptions.ACCESS_ID);
		requiredOptions.add(OdpsOptions.ACCESS_KEY);

		return requiredOptions;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		// Every optional key a user may set must appear here, or validate rejects the table. This
		// includes the dimension-cache keys imported from DimOptions and the environment keys from
		// VervericaTableOptions.
		Set<ConfigOption<?>> optionals = new HashSet<>();
		optionals.add(SCHEMA_NAME);
		optionals.add(TUNNEL_END_POINT);
		optionals.add(QUOTA_NAME);
		optionals.add(OPTIONAL_CACHE_RELOAD_TIME_BLACKLIST);
		optionals.add(MAX_CACHE_SIZE);
		optionals.add(MAX_ROW_COUNT);
		optionals.add(CACHE_TYPE);
		optionals.add(CACHE_TTL);
		optionals.add(RETRY_TIME);
		optionals.add(SLEEP_MILLIS);
		optionals.add(MAX_RELOAD_RETRIES);
		optionals.add(OPTIONAL_EXIT_AFTER_FINISH);
		optionals.add(PARTITION);
		optionals.add(MAX_PARTITION_COUNT);
		optionals.add(BLINK_ENVIRONMENT_TYPE_KEY);
		optionals.add(BINARY_CACHE_OPTION);
		optionals.add(SUBSCRIBE_INTERVAL_IN_SEC);
		optionals.add(START_PARTITION);
		optionals.add(USE_NEW_API);
		optionals.add(FETCH_COUNT);
		optionals.add(MAX_COUNT_PER_READER);
		optionals.add(COMPRESS_ALGORITHM);
		optionals.add(COMPRESS_LEVEL);
		optionals.add(COMPRESS_STRATEGY);
		optionals.add(MODIFIED_TABLE_OPERATION);
		optionals.add(DYNAMIC_LOAD_BALANCE);
		optionals.add(SPLIT_SIZE);
		optionals.add(USE_ARROW);
		optionals.add(COMPRESS_CODEC);
		optionals.add(SPLIT_STRATEGY);

		return optionals;
	}
}
