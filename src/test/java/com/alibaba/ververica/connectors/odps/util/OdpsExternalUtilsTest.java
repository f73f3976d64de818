/*
 * Checks that OdpsExternalUtils creates, replaces and drops an ODPS table from a Flink schema and
 * connector options. The calls build on one another: a plain create, then a continuous create that
 * replaces "ext", then creates in a second project, then drops. Each state is checked through
 * describe(), which prints the data columns, partition columns and partitions of the table.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.aliyun.odps.Table;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job X1: OdpsExternalUtils creates a table with its placeholder partition, re-creates and drops it. */
class OdpsExternalUtilsTest {

	@TempDir
	Path dir;

	/**
	 * Format is "name TYPE,... | partition name TYPE,... | spec;spec", which lets one string
	 * compare schema, partition keys and existing partitions together.
	 */
	private static String describe(Table t) {
		return t.getSchema().getColumns().stream().map(c -> c.getName() + " " + c.getTypeInfo().getTypeName())
			.collect(Collectors.joining(",")) + " | " + t.getSchema().getPartitionColumns().stream()
			.map(c -> c.getName() + " " + c.getTypeInfo().getTypeName()).collect(Collectors.joining(","))
			+ " | " + t.getPartitions().stream().map(p -> OdpsUtils.partitionSpecToString(p.getPartitionSpec()))
			.collect(Collectors.joining(";"));
	}

	@Test
	void createRecreateAndDrop() throws Exception {
		Warehouse w = new Warehouse(dir);
		Map<String, String> options = new HashMap<>();
		options.put("project", w.project);
		options.put("tablename", "ext");
		// ds appears in both the schema and this option, and hh only here.
		options.put("partition", "ds=2024*,hh");
		ResolvedSchema schema = ResolvedSchema.of(Column.physical("ID", DataTypes.BIGINT()),
			Column.physical("name", DataTypes.STRING()), Column.physical("ds", DataTypes.INT()));
		assertEquals("ext", OdpsExternalUtils.createExternalTable(w.odps, schema, options, false));
		// ID is stored lower case; ds moves from the data columns into the partition columns with
		// the INT type of its Flink column; hh, absent from the schema, becomes STRING; one
		// partition ds=20241,hh=1 is created.
		assertEquals("id BIGINT,name STRING | ds INT,hh STRING | ds=20241,hh=1",
			describe(w.odps.tables().get(w.project, "ext")));

		// the continuous variant takes its keys from startPartition; a bare function gets a dummy key
		options.put("startpartition", "max_pt()");
		OdpsExternalUtils.createExternalTable(w.odps,
			ResolvedSchema.of(Column.physical("v", DataTypes.TIMESTAMP(3))), options, true);
		// TIMESTAMP(3) is created as DATETIME, and the earlier table was replaced rather than
		// kept.
		assertEquals("v DATETIME | _dummy_p STRING | _dummy_p=1", describe(w.odps.tables().get(w.project, "ext")));

		// in a project other than the client's default, re-creating replaces the table there
		options.put("project", w.project + "b");
		OdpsExternalUtils.createExternalTable(w.odps, schema, options, false);
		OdpsExternalUtils.createExternalTable(w.odps, schema, options, false);
		// The table in the client's default project still shows the continuous variant, so the two
		// creates in the other project left it untouched.
		assertEquals("v DATETIME | _dummy_p STRING | _dummy_p=1", describe(w.odps.tables().get(w.project, "ext")));

		OdpsExternalUtils.dropExternalTable(w.odps, "ext");
		assertFalse(w.odps.tables().exists(w.project, "ext"));
		// The table is already gone, so a second drop must throw.
		assertThrows(RuntimeException.class, () -> OdpsExternalUtils.dropExternalTable(w.odps, "ext"));
	}
}
