/*
 * Builds ODPS clients and tunnels from OdpsConf, matches Flink table schemas to ODPS columns and
 * converters, formats partition specs, and reads table and partition figures. Metadata lookups go
 * through OdpsMetadataProvider inside the private call wrapper. That wrapper rethrows unchecked
 * exceptions unchanged and wraps checked ones in TableException. getTable creates a new Odps
 * client on each call, while sumPartitions shares one client across its loop.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.api.config.TableConfigOptions;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Preconditions;

/**
 * Helpers around the ODPS client: connection, schema, converters, partitions and table figures.
 */
public final class OdpsUtils {

	public static OdpsConf createOdpsConf(ReadableConfig config) {
		// Options are copied as read, without validation.
		return new OdpsConf(
			config.get(OdpsOptions.ACCESS_ID),
			config.get(OdpsOptions.ACCESS_KEY),
			config.get(OdpsOptions.END_POINT),
			config.get(OdpsOptions.PROJECT_NAME),
			config.get(OdpsOptions.SCHEMA_NAME),
			config.get(OdpsOptions.TUNNEL_END_POINT),
			config.get(OdpsOptions.QUOTA_NAME));
	}

	/**
	 * "default" in table.local-time-zone means the zone of this machine.
	 */
	public static ZoneId getZoneIdFromConfig(ReadableConfig config) {
		String zone = config.get(TableConfigOptions.LOCAL_TIME_ZONE);
		// Any value other than the option's default must parse with ZoneId.of, such as "+08:00",
		// or a DateTimeException is thrown.
		return TableConfigOptions.LOCAL_TIME_ZONE.defaultValue().equals(zone) ? ZoneId.systemDefault() : ZoneId.of(zone);
	}

	public static Odps initOdps(OdpsConf conf) {
		Odps odps = new Odps(conf.getAccessId(), conf.getAccessKey(), conf.getEndpoint(), conf.getProject());
		// A blank schema leaves the client's current schema untouched.
		if (StringUtils.isNotBlank(conf.getSchema())) {
			odps.setCurrentSchema(conf.getSchema());
		}
		return odps;
	}

	public static TableTunnel createTableTunnel(OdpsConf conf) {
		TableTunnel tunnel = new TableTunnel(initOdps(conf));
		// Endpoint and quota are overridden only when given; otherwise the tunnel keeps its own
		// settings.
		if (StringUtils.isNotBlank(conf.getTunnelEndpoint())) {
			tunnel.setEndpoint(conf.getTunnelEndpoint());
		}
		if (StringUtils.isNotBlank(conf.getQuotaName())) {
			tunnel.getConfig().setQuotaName(conf.getQuotaName());
		}
		return tunnel;
	}

	/**
	 * Data columns, then partition columns, in table order.
	 */
	public static ODPSTableSchema getOdpsTableSchema(OdpsConf conf, String table) {
		com.aliyun.odps.TableSchema schema = getTable(conf, table).getSchema();
		List<ODPSColumn> columns = new ArrayList<>();
		schema.getColumns().forEach(c -> columns.add(new ODPSColumn(c.getName(), c.getTypeInfo(), false)));
		// Partition columns are appended after all data columns and flagged true, so they always
		// follow the data columns in the result.
		schema.getPartitionColumns().forEach(c -> columns.add(new ODPSColumn(c.getName(), c.getTypeInfo(), true)));
		return new ODPSTableSchema(columns);
	}

	/**
	 * One ODPS column per Flink field, in Flink field order, matched by name ignoring case; a
	 * missing column or a type that does not fit fails.
	 */
	public static ODPSColumn[] validateAndGetProjectCols(ODPSTableSchema odpsSchema, TableSchema schema) {
		String[] names = schema.getFieldNames();
		ODPSColumn[] columns = new ODPSColumn[names.length];
		for (int i = 0; i < names.length; i++) {
			ODPSColumn column = odpsSchema.getColumn(names[i]);
			if (column == null) {
				throw new ValidationException("Column " + names[i] + " does not exist in the ODPS table.");
			}
			// The check uses the Flink type of the same field, and the first mismatch or missing
			// column aborts the whole projection.
			LogicalType type = schema.getFieldDataTypes()[i].getLogicalType();
			if (!column.getSerializableOdpsTypeInfo().checkLogicalTypeMatch(type)) {
				throw new ValidationException(String.format("Column %s has ODPS type %s, which does not fit %s.",
					names[i], column.getSerializableOdpsTypeInfo(), type));
			}
			columns[i] = column;
		}
		return columns;
	}

	public static OdpsDataConverter<?, ?, ?>[] createColumnConverters(ODPSColumn[] columns, RowType rowType, ZoneId zoneId) {
		// Converter i pairs column i with field i of rowType, so both must list the same fields in
		// the same order.
		Preconditions.checkArgument(columns.length == rowType.getFieldCount(), "Column count does not match the row type.");
		OdpsDataConverter<?, ?, ?>[] converters = new OdpsDataConverter<?, ?, ?>[columns.length];
		for (int i = 0; i < columns.length; i++) {
			converters[i] = OdpsDataConverter.createDataConverter(columns[i].getSerializableOdpsTypeInfo(), rowType.getTypeAt(i), zoneId);
		}
		return converters;
	}

	/**
	 * The partition columns of the table when partitions were matched, else none.
	 */
	public static ODPSColumn[] getSerializableSelectedPtColumns(ODPSTableSchema schema, List<String> partitions) {
		// Null and empty lists both mean no partition columns. Otherwise every partition column of
		// the table is returned, whichever fields were selected.
		if (partitions == null || partitions.isEmpty()) {
			return new ODPSColumn[0];
		}
		return schema.getColumns().stream().filter(ODPSColumn::isPartition).toArray(ODPSColumn[]::new);
	}

	public static List<Column> toOdpsColumn(ODPSColumn[] columns) {
		// Collected into an ArrayList, so the caller gets a list it may modify.
		return Arrays.stream(columns).map(OdpsUtils::getPhysicalColumn).collect(Collectors.toCollection(ArrayList::new));
	}

	public static Column getPhysicalColumn(ODPSColumn column) {
		return new Column(column.getName(), column.getPhysicalTypeInfo());
	}

	/**
	 * Rough byte size of the values, for metrics.
	 */
	public static long estimateRowSize(Record record) {
		long size = 0;
		for (Object value : record.toArray()) {
			// Strings count characters, not bytes, and other values use their toString length. For
			// example, "abc", 12345, null and a 4-byte array give 3 + 5 + 0 + 4 = 12.
			size += value == null ? 0 : value instanceof byte[] ? ((byte[]) value).length : value.toString().length();
		}
		return size;
	}

	/**
	 * "k1=v1,k2=v2" in key order, unquoted.
	 */
	public static String partitionSpecToString(PartitionSpec spec) {
		// Keys follow spec.keys() order; a spec with a=1 and b=x gives "a=1,b=x".
		return spec.keys().stream().map(k -> k + "=" + spec.get(k)).collect(Collectors.joining(","));
	}

	public static boolean isDoneFlagPartition(Partition partition) {
		// The joined string ends with the last key's value, so only that value's suffix counts:
		// "a=1,b=x.done" matches, while "a=x.done,b=1" does not.
		return partitionSpecToString(partition.getPartitionSpec()).endsWith(".done");
	}

	/**
	 * The existing partitions matching any of the conditions (all of them for no condition), as
	 * "k=v,..." strings. The list may be shared by the cache; do not change it.
	 */
	public static List<String> getMatchedPartitions(OdpsConf conf, String table, List<String> conditions, boolean enableCache, boolean withRetry) {
		// Checked failures from the lookup surface as TableException through call.
		return call(() -> OdpsMetadataProvider.getAllPartitions(conf, table, conditions, enableCache, withRetry));
	}

	public static long getTableSize(OdpsConf conf, String table) {
		return getTable(conf, table).getSize();
	}

	public static long getTableRecordCount(OdpsConf conf, String table) {
		return getTable(conf, table).getRecordNum();
	}

	public static long getTableLastModifyTime(OdpsConf conf, String table) {
		// Milliseconds since the epoch, from Date.getTime.
		return getTable(conf, table).getLastDataModifiedTime().getTime();
	}

	public static long getPartitionsTotalSize(OdpsConf conf, String table, String[] partitions) {
		return sumPartitions(conf, table, partitions, Partition::getSize);
	}

	public static long getPartitionsTotalRecordCount(OdpsConf conf, String table, String[] partitions) {
		return sumPartitions(conf, table, partitions, Partition::getRecordNum);
	}

	public static long getPartitionLastModifyTime(OdpsConf conf, String table, String partition) {
		// A one-element sum, so the result is that partition's modification time.
		return sumPartitions(conf, table, new String[]{partition}, p -> p.getLastDataModifiedTime().getTime());
	}

	private static long sumPartitions(OdpsConf conf, String table, String[] partitions, Function<Partition, Long> figure) {
		// One client serves every partition lookup in the loop.
		Odps odps = initOdps(conf);
		long sum = 0;
		for (String partition : partitions) {
			// Each string is parsed into a PartitionSpec and looked up separately, making one
			// metadata call per partition.
			sum += figure.apply(call(() -> OdpsMetadataProvider.getPartition(odps, conf.getProject(), table, new PartitionSpec(partition))));
		}
		return sum;
	}

	private static Table getTable(OdpsConf conf, String table) {
		return call(() -> OdpsMetadataProvider.getTable(initOdps(conf), conf.getProject(), table));
	}

	private static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (RuntimeException e) {
			// Unchecked exceptions keep their own type; only checked ones are wrapped, with the
			// cause's message in the text.
			throw e;
		} catch (Exception e) {
			throw new TableException("ODPS call failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Private so the helper class has no instances.
	 */
	private OdpsUtils() {
	}
}
