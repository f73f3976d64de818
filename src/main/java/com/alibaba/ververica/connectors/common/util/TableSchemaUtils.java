package com.alibaba.ververica.connectors.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.TableColumn;
import org.apache.flink.table.api.TableSchema;

/**
 * Schema helpers.
 */
public final class TableSchemaUtils {

	/**
	 * Top-level projection: the columns at fields[i][0], in that order. The primary key is kept
	 * when all of its columns remain.
	 */
	public static TableSchema projectSchema(TableSchema schema, int[][] fields) {
		TableSchema.Builder builder = TableSchema.builder();
		List<String> names = new ArrayList<>();
		for (int[] field : fields) {
			TableColumn column = schema.getTableColumns().get(field[0]);
			builder.add(column);
			names.add(column.getName());
		}
		schema.getPrimaryKey()
			.filter(pk -> names.containsAll(pk.getColumns()))
			.ifPresent(pk -> builder.primaryKey(pk.getName(), pk.getColumns().toArray(new String[0])));
		return builder.build();
	}

	private TableSchemaUtils() {
	}
}
