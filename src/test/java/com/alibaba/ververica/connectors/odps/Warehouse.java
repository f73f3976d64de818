package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.TypeInfo;

import java.nio.file.Path;

/** A warehouse folder for tests, with a project of its own (the metadata caches are per JVM). */
public class Warehouse {
	public final String project = "p" + System.nanoTime();
	public final OdpsConf conf;
	public final Odps odps;

	public Warehouse(Path dir) {
		conf = new OdpsConf("id", "key", dir.toString(), project, null, null, null);
		odps = OdpsUtils.initOdps(conf);
	}

	/** Creates a table from "name", type pairs; partition columns (STRING) after "|". */
	public void create(String table, Object... cols) throws Exception {
		TableSchema schema = new TableSchema();
		boolean partition = false;
		for (int i = 0; i < cols.length; i++) {
			if ("|".equals(cols[i])) {
				partition = true;
			} else if (partition) {
				schema.addPartitionColumn(new Column((String) cols[i], com.aliyun.odps.type.TypeInfoFactory.STRING));
			} else {
				schema.addColumn(new Column((String) cols[i], (TypeInfo) cols[++i]));
			}
		}
		odps.tables().create(project, table, schema, false);
	}

	public void addPartition(String table, String spec) throws Exception {
		odps.tables().get(project, table).createPartition(new PartitionSpec(spec), true);
	}

	/** Commits rows (data column values in order) into the table or partition (null = none). */
	public void write(String table, String partition, Object[]... rows) throws Exception {
		TableTunnel.UploadSession session = new TableTunnel(odps).buildUploadSession(project, table)
			.setPartitionSpec(partition).setCreatePartition(true).build();
		RecordWriter writer = session.openRecordWriter(0, null);
		for (Object[] row : rows) {
			Record record = session.newRecord();
			for (int i = 0; i < row.length; i++) {
				record.set(i, row[i]);
			}
			writer.write(record);
		}
		writer.close();
		session.commit(new Long[]{0L});
	}
}
