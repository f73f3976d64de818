/*
 * Maps Flink table schemas to ODPS table schemas and back, and sets up ODPS tables from connector
 * options. createExternalTable reads the partition spec option, derives lower-case partition keys
 * with parsePartitionKeys, drops and recreates the table from toExternalSchema, then adds one
 * placeholder partition built by mockPartitionSpec. The toExternalSchema overloads share one core
 * that lower-cases column names and appends partition columns last; toInternalSchema maps back,
 * and the remaining helpers check duplicate names and lower-case option keys.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.type.OdpsTypeConversion;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;

public class OdpsExternalUtils {
	/**
	 * Value put in placeholder partitions wherever the spec has no usable literal value.
	 */
	private static final String safePartitionValue = "1";

	public static String createExternalTable(
			Odps odps,
			ResolvedSchema resolvedSchema,
			Map<String, String> options,
			boolean isContinuous) {

		// Continuous mode takes its partition layout from the start partition option, otherwise
		// from the partition option; either may be absent, giving an unpartitioned table.
		String partitionSpec = isContinuous ?
				options.get(OdpsOptions.START_PARTITION.key()) :
				options.get(OdpsOptions.PARTITION.key());
		List<String> partitionKeys = parsePartitionKeys(partitionSpec);
		String project = options.get(OdpsOptions.PROJECT_NAME.key());
		String table = options.get(OdpsOptions.TABLE_NAME.key());
		try {
			// Any existing table is dropped first, so create starts without it and any old data is
			// gone.
			odps.tables().delete(project, table, true);
			odps.tables().create(
					project,
					table,
					toExternalSchema(resolvedSchema, partitionKeys),
					false);
			// A null key list means no partition spec was given, so no partition is created.
			if (partitionKeys != null) {
				createSingleMockPartition(
						odps,
						project,
						table,
						partitionSpec);
			}
			return table;
		} catch (OdpsException e) {
			throw new RuntimeException("Cannot create ODPS table.", e);
		}
	}

	public static void dropExternalTable(Odps odps, String tableName) {
		try {
			odps.tables().delete(tableName);
		} catch (OdpsException e) {
			throw new RuntimeException("Cannot delete ODPS table.", e);
		}
	}

	public static void createSingleMockPartition(
			Odps odps,
			String project,
			String table,
			String partitionSpecStr) throws OdpsException {
		PartitionSpec partitionSpec = mockPartitionSpec(partitionSpecStr);
		odps.tables().get(project, table).createPartition(partitionSpec, true);
	}

	public static TableSchema toExternalSchema(
			ResolvedSchema internalSchema,
			@Nullable List<String> partitionKeys) {
		List<Tuple2<String, LogicalType>> columns = new ArrayList<>();
		for (Column column : internalSchema.getColumns()) {
			// Only physical columns reach ODPS; computed and metadata columns are skipped.
			if (!(column instanceof Column.PhysicalColumn)) {
				continue;
			}
			Column.PhysicalColumn physicalColumn = (Column.PhysicalColumn) column;
			columns.add(Tuple2.of(column.getName(), physicalColumn.getDataType().getLogicalType()));
		}
		return toExternalSchema(columns, partitionKeys);
	}

	public static TableSchema toExternalSchema(
			List<Tuple2<String, LogicalType>> columns,
			@Nullable List<String> partitionKeys) {
		TableSchema externalSchema = new TableSchema();

		Set<String> partitionColumnSet;
		if (partitionKeys != null) {
			partitionColumnSet = partitionKeys.stream().map(String::toLowerCase)
					.collect(Collectors.toSet());
		} else {
			partitionColumnSet = new HashSet<>();
		}

		// Types of partition columns that are also declared in the schema.
		Map<String, TypeInfo> knownPartitionTypes = new HashMap<>();

		Set<String> lowerCaseColumnNames = new HashSet<>();
		for (Tuple2<String, LogicalType> column : columns) {
			String columnName = column.f0;
			String name = columnName.toLowerCase();
			// Names are folded to lower case and the first spelling wins: with columns Id then ID,
			// a single column id is kept from Id and ID is dropped without error.
			if (lowerCaseColumnNames.contains(name)) {
				// Ignore other cases
				continue;
			} else {
				lowerCaseColumnNames.add(name);
			}

			// A column named as a partition key is not added as a regular column; only its type is
			// kept for the partition column.
			if (partitionColumnSet.contains(name)) {
				knownPartitionTypes.put(name, OdpsTypeConversion.logicalTypeToOdpsTypeInfo(column.f1));
			} else {
				externalSchema.addColumn(new com.aliyun.odps.Column(
						name,
						OdpsTypeConversion.logicalTypeToOdpsTypeInfo(column.f1)));
			}
		}
		// Add partition columns at the tail
		if (partitionKeys != null) {
			// Partition columns follow partitionKeys order and keep each key's spelling. The type
			// lookup uses that spelling against lower-case names, so only a lower-case key, as
			// parsePartitionKeys returns, finds its declared column; other keys get STRING. For
			// keys [ds, hh] with only ds declared, ds gets its mapped type and hh STRING.
			for (String partitionKey : partitionKeys) {
				externalSchema.addPartitionColumn(new com.aliyun.odps.Column(
						partitionKey,
						knownPartitionTypes.getOrDefault(partitionKey, TypeInfoFactory.STRING)));
			}
		}

		return externalSchema;
	}

	public static TableSchema toExternalSchema(
			Schema internalSchema,
			List<String> partitionKeys) {
		// Unlike the list overload, which keeps the first spelling, a case-insensitive duplicate
		// here throws TableException before conversion.
		validateUnresolvedSchema(internalSchema);

		List<Tuple2<String, LogicalType>> columns = new ArrayList<>();
		for (Schema.UnresolvedColumn column : internalSchema.getColumns()) {
			if (!(column instanceof Schema.UnresolvedPhysicalColumn)) {
				continue;
			}
			Schema.UnresolvedPhysicalColumn physicalColumn = (Schema.UnresolvedPhysicalColumn) column;
			// The column's type must already be a concrete DataType; an unresolved type reference
			// fails this cast.
			DataType dataType = (DataType) physicalColumn.getDataType();
			columns.add(Tuple2.of(column.getName(), dataType.getLogicalType()));
		}
		return toExternalSchema(columns, partitionKeys);
	}

	/**
	 * Regular columns come first and partition columns after them, the same order toExternalSchema
	 * produces.
	 */
	public static Schema toInternalSchema(TableSchema externalSchema) {
		Schema.Builder schemaBuilder = Schema.newBuilder();

		for (com.aliyun.odps.Column column : externalSchema.getColumns()) {
			schemaBuilder.column(
					column.getName(),
					DataTypes.of(OdpsTypeConversion.odpsTypeInfoToLogicalType(column.getTypeInfo())));
			// withComment applies to the column just added, so it must follow that column's
			// builder call.
			if (StringUtils.isNotEmpty(column.getComment())) {
				schemaBuilder.withComment(column.getComment());
			}
		}
		for (com.aliyun.odps.Column column : externalSchema.getPartitionColumns()) {
			schemaBuilder.column(
					column.getName(),
					DataTypes.of(OdpsTypeConversion.odpsTypeInfoToLogicalType(column.getTypeInfo())));
			if (StringUtils.isNotEmpty(column.getComment())) {
				schemaBuilder.withComment(column.getComment());
			}
		}
		return schemaBuilder.build();
	}

	public static void validateUnresolvedSchema(Schema internalSchema) throws TableException {
		Set<String> lowerCaseColumnNames = new HashSet<>();
		for (Schema.UnresolvedColumn column : internalSchema.getColumns()) {
			if (column instanceof Schema.UnresolvedPhysicalColumn) {
				// Only physical columns are checked, compared in lower case.
				String columnName = column.getName().toLowerCase();
				if (lowerCaseColumnNames.contains(columnName)) {
					throw new TableException(String.format("ODPS is case-insensitive, column %s is duplicated", columnName));
				} else {
					lowerCaseColumnNames.add(columnName);
				}
			}
		}
	}

	@Nullable
	public static List<String> parsePartitionKeys(@Nullable String partitionSpec) {
		// A null result means unpartitioned; callers test for null rather than an empty list.
		if (partitionSpec == null || partitionSpec.length() == 0) {
			return null;
		}

		// A spec with no comma or '=' but containing "()" is taken as a single partition function
		// whose column name is unknown, so a fixed placeholder key is used.
		if (!partitionSpec.contains(",") && !partitionSpec.contains("=") &&
				partitionSpec.contains("()")) {
			// It's probably a partition function.
			return Collections.singletonList("_dummy_p");
		}

		// General cases.
		return Arrays.stream(partitionSpec.split(","))
				.map(String::trim)
				.map(spec -> {
					// Each trimmed piece yields its text before '=' or the whole piece,
					// lower-cased: "Ds=x, hh" gives [ds, hh].
					int equalSymbolIndex = spec.indexOf('=');
					if (equalSymbolIndex == -1) {
						return spec.toLowerCase();
					} else {
						return spec.substring(0, equalSymbolIndex).toLowerCase();
					}
				})
				.collect(Collectors.toList());
	}

	public static PartitionSpec mockPartitionSpec(@Nonnull String partitionSpecStr) {
		PartitionSpec partitionSpec = new PartitionSpec();

		// Uses the same function test and placeholder key as parsePartitionKeys.
		if (!partitionSpecStr.contains(",") && !partitionSpecStr.contains("=") &&
				partitionSpecStr.contains("()")) {
			// It's probably a partition function.
			partitionSpec.set("_dummy_p", safePartitionValue);
			return partitionSpec;
		}

		// General cases.
		Arrays.stream(partitionSpecStr.split(",")).forEach(spec -> {
			// Each piece gets a concrete value: a bare key gets "1", a function value gets "1",
			// and each '*' becomes '1', so "ds=a*,hh,mm=f()" gives ds=a1, hh=1, mm=1. Pieces are
			// not trimmed, and a bare key is lower-cased while a key with '=' keeps its spelling.
			int equalSymbolIndex = spec.indexOf('=');
			if (equalSymbolIndex == -1) {
				partitionSpec.set(spec.toLowerCase(), safePartitionValue);
			} else {
				String key = spec.substring(0, equalSymbolIndex);
				String value = spec.substring(equalSymbolIndex + 1);
				if (value.contains("()")) {
					// Partition functions are replaced with a safe partition value.
					value = safePartitionValue;
				} else {
					value = value.replace("*", "1");
				}
				partitionSpec.set(key, value);
			}
		});

		return partitionSpec;
	}

	public static Map<String, String> optionsToLowerCase(Map<String, String> options) {
		Map<String, String> lowerCaseOptions = new HashMap<>();
		// Keys are lower-cased and values kept; keys differing only in case collapse to one entry,
		// whichever the source map yields last.
		options.forEach((k, v) -> {
			lowerCaseOptions.put(k.toLowerCase(), v);
		});
		return lowerCaseOptions;
	}
}
