/*
 * Table-planner sink for ODPS. It reports which changelog kinds it accepts, writes a static
 * partition from an INSERT statement into the shared config, and when asked for a runtime provider
 * wraps a new OdpsDynamicOutputFormat in an OdpsOutputFormatSinkFunction. copy passes on the same
 * config object, so a partition set through applyStaticPartition on one copy is seen by the other.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.odps.OdpsOptions;

import java.time.ZoneId;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.connector.sink.abilities.SupportsPartitioning;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;

/**
 * Writable Odps inner-table.
 */
public class OdpsDynamicTableSink implements DynamicTableSink, SupportsPartitioning {
	private final DataType rowType;
	private final TableSchema tableSchema;
	private final ReadableConfig config;
	private final ZoneId zoneId;

	public OdpsDynamicTableSink(
			TableSchema tableSchema, DataType rowType,
			ReadableConfig config, ZoneId zoneId) {
		this.tableSchema = tableSchema;
		this.rowType = rowType;
		this.config = config;
		this.zoneId = zoneId;
	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
		final ChangelogMode.Builder builder = ChangelogMode.newBuilder();
		for (RowKind kind : requestedMode.getContainedKinds()) {
			if (kind != RowKind.UPDATE_BEFORE) {
				builder.addContainedKind(kind);
			}
		}
		return builder.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		// The output format's constructor runs here, so the schema lookup and option checks happen
		// when the planner asks for the provider.
		return SinkFunctionProvider.of(new OdpsOutputFormatSinkFunction(new OdpsDynamicOutputFormat(
				tableSchema,
				context.createDataStructureConverter(rowType),
				config,
				zoneId)));
	}

	@Override
	public DynamicTableSink copy() {
		// Shares this sink's schema, row type, config and zone rather than copying them.
		return new OdpsDynamicTableSink(tableSchema, rowType, config, zoneId);
	}

	@Override
	public String asSummaryString() {
		return "ODPS Sink - table: " + config.get(OdpsOptions.TABLE_NAME);
	}

	@Override
	public void applyStaticPartition(Map<String, String> map) {
		// Unless the partition option names one, INSERT ... PARTITION (k='v') names the writer's fixed partition.
		String partition = config.get(OdpsOptions.PARTITION);
		// For example, a map of pt=a and region=b becomes "pt=a,region=b", joined in the map's
		// iteration order. A configured value without "=" is overwritten, and one with "=" is
		// kept. The cast assumes the config is a Configuration.
		if (!map.isEmpty() && (partition == null || !partition.contains("="))) {
			((Configuration) config).set(OdpsOptions.PARTITION, map.entrySet().stream()
					.map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",")));
		}
	}
}
