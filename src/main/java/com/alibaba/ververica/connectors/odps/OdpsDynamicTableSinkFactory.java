/*
 * Builds the ODPS write sink for a Flink SQL table. It normalizes the factory context and
 * validates the options against the required and optional sets declared below. It then fills in
 * the partition option from the table's partition keys when that option is absent. Finally it
 * passes the physical row type, the options and a zone id read from the session configuration to
 * OdpsDynamicTableSink.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.odps.sink.OdpsDynamicTableSink;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.DataType;

/**
 * Dynamic table sink factory to build Odps table sink.
 */
public class OdpsDynamicTableSinkFactory implements DynamicTableSinkFactory {

	/**
	 * Odps identifier.
	 */
	public static final String IDENTIFIER = "odps";

	@Override
	public DynamicTableSink createDynamicTableSink(Context context) {

		// Later steps read the schema, partition keys and options from the normalized context, not
		// the original one.
		Context normalizedContext = ContextUtil.normalizeContext(this, context);
		FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, normalizedContext);
		ReadableConfig config = helper.getOptions();
		// Fails with a validation error when a required option is missing or a key is in neither
		// declared set, before any option is used.
		helper.validate();

		TableSchema tableSchema = normalizedContext.getCatalogTable().getSchema();
		// Without the partition option, a partitioned table is written by its partition keys.
		List<String> partitionKeys = normalizedContext.getCatalogTable().getPartitionKeys();
		// The cast relies on the helper's options being a mutable Configuration; for partition
		// keys dt and hh the option becomes dt,hh.
		if (config.get(OdpsOptions.PARTITION) == null && !partitionKeys.isEmpty()) {
			((Configuration) config).set(OdpsOptions.PARTITION, String.join(",", partitionKeys));
		}
		DataType rowType = tableSchema.toPhysicalRowDataType();

		// The zone id comes from the original context's configuration, unlike the table options,
		// which come from the normalized context.
		return new OdpsDynamicTableSink(
			tableSchema,
			rowType,
			config,
			OdpsUtils.getZoneIdFromConfig(context.getConfiguration()));
	}

	@Override
	public String factoryIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		// Every one of these must be present or validate fails.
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
		// Keys accepted alongside the required ones; the partition option listed here is also the
		// one createDynamicTableSink may fill in itself.
		Set<ConfigOption<?>> optionals = new HashSet<>();
		optionals.add(OdpsOptions.SCHEMA_NAME);
		optionals.add(OdpsOptions.PARTITION);
		optionals.add(OdpsOptions.TUNNEL_END_POINT);
		optionals.add(OdpsOptions.QUOTA_NAME);
		optionals.add(OdpsOptions.FLUSH_INTERVAL_MS_CONF);
		optionals.add(OdpsOptions.DYNAMIC_PART_LIMIT);
		optionals.add(OdpsOptions.USE_STREAMING_TUNNEL);
		optionals.add(OdpsOptions.FLUSH_RETRY_COUNT);
		optionals.add(OdpsOptions.FLUSH_RETRY_INTERVAL);
		optionals.add(OdpsOptions.BATCH_SIZE);
		optionals.add(OdpsOptions.ZORDER_COLUMNS);
		optionals.add(OdpsOptions.SLOT_NUM);
		optionals.add(OdpsOptions.COMPRESS_ALGORITHM);
		optionals.add(OdpsOptions.COMPRESS_LEVEL);
		optionals.add(OdpsOptions.COMPRESS_STRATEGY);
		optionals.add(OdpsOptions.NUM_FLUSH_THREADS);
		optionals.add(OdpsOptions.MAX_NUM_FLUSH_THREADS);
		optionals.add(OdpsOptions.RETRY_TIME);
		optionals.add(OdpsOptions.SLEEP_MILLIS);
		optionals.add(OdpsOptions.ENABLE_UPSERT);
		optionals.add(OdpsOptions.UPSERT_ASYNC_COMMIT);
		optionals.add(OdpsOptions.UPSERT_COMMIT_TIMEOUT_MS);

		return optionals;
	}
}
