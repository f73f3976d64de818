/*
 * Runs Flink SQL INSERT jobs through the connector's sink into a warehouse made fresh for each
 * test, and reads the committed rows back with a download session in rows. Each test first calls
 * setUp with its own table environment, because sink and rows depend on the wh and tEnv it
 * assigns. sink registers a connector table that points at the warehouse folder with fixed
 * credentials and appends extra options as given. The tests cover static and dynamic partitions
 * with both tunnel modes, commits at checkpoints, upsert changelogs, and option checks that refuse
 * a job.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.TypeInfoFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs W1-W5: Flink SQL INSERTs into tables of the stand-in, read back through a download session. */
class OdpsSinkSqlTest {

	@TempDir
	Path dir;

	private Warehouse wh;
	private TableEnvironment tEnv;

	private void setUp(TableEnvironment env) {
		wh = new Warehouse(dir);
		tEnv = env;
		// Parallelism 1 gives each insert a single writer, which the ordered row assertions below
		// depend on.
		tEnv.getConfig().set("parallelism.default", "1");
	}

	private void sink(String name, String table, String columns, String options) {
		// options must begin with a comma, since it is appended after accessKey inside the WITH
		// list; an empty string adds nothing.
		tEnv.executeSql("CREATE TABLE " + name + " (" + columns + ") " + "WITH ('connector'='odps', 'endPoint'='"
			+ dir + "', 'project'='" + wh.project + "', 'tableName'='" + table
			+ "', 'accessId'='id', 'accessKey'='key'" + options + ")");
	}

	private List<String> rows(String table, String partition) throws Exception {
		// A null partition reads the unpartitioned table. The session's record count bounds the
		// reader so that every committed row is read.
		TableTunnel.DownloadSession session = new TableTunnel(wh.odps).createDownloadSession(
			wh.project, table, partition == null ? null : new PartitionSpec(partition));
		RecordReader reader = session.openRecordReader(0, session.getRecordCount(), null, null);
		List<String> rows = new ArrayList<>();
		// read returns null at the end, and each record becomes a string such as "[1, a]".
		for (Record r = reader.read(); r != null; r = reader.read()) {
			rows.add(Arrays.toString(r.toArray()));
		}
		return rows;
	}

	/** W1, W2: no partition, partition by option, partition by INSERT ... PARTITION. */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void staticPartition(boolean streamTunnel) throws Exception {
		setUp(TableEnvironment.create(new org.apache.flink.configuration.Configuration()));
		String tunnel = ", 'useStreamTunnel'='" + streamTunnel + "'";
		wh.create("t", "id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING);
		wh.create("p", "id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING, "|", "ds");
		sink("s0", "t", "id BIGINT, name STRING", tunnel);
		// s1 fixes partition ds=1 by option, so its row lands in ds=1 even though its ds value is
		// 'x'.
		sink("s1", "p", "id BIGINT, name STRING, ds STRING", tunnel + ", 'partition'='ds=1'");
		// s2 declares ds as its own partition key, and its insert names ds='2' statically.
		tEnv.executeSql("CREATE TABLE s2 (id BIGINT, name STRING, ds STRING) PARTITIONED BY (ds) WITH ("
			+ "'connector'='odps', 'endPoint'='" + dir + "', 'project'='" + wh.project
			+ "', 'tableName'='p', 'accessId'='id', 'accessKey'='key'" + tunnel + ")");
		// The statement set runs all three inserts as one job, and await waits for it to finish
		// before the reads.
		tEnv.createStatementSet()
			.addInsertSql("INSERT INTO s0 VALUES (1, 'a'), (2, 'b')")
			.addInsertSql("INSERT INTO s1 VALUES (3, 'c', 'x')")
			.addInsertSql("INSERT INTO s2 PARTITION (ds='2') SELECT 4, 'd'")
			.execute().await();
		assertEquals("[[1, a], [2, b]]", rows("t", null).toString());
		assertEquals("[[3, c]]", rows("p", "ds=1").toString());
		assertEquals("[[4, d]]", rows("p", "ds=2").toString());
	}

	/** W1: an unbounded insert commits its rows at each checkpoint. */
	@Test
	void commitAtCheckpoint() throws Exception {
		setUp(TableEnvironment.create(new org.apache.flink.configuration.Configuration()));
		// Checkpoints run every 100 ms. The datagen source never ends, so rows can only become
		// visible through commits at checkpoints.
		tEnv.getConfig().set("execution.checkpointing.interval", "100ms");
		wh.create("c", "id", TypeInfoFactory.BIGINT);
		sink("s", "c", "id BIGINT", "");
		tEnv.executeSql("CREATE TABLE g (id BIGINT) WITH ('connector'='datagen', 'rows-per-second'='10')");
		JobClient job = tEnv.executeSql("INSERT INTO s SELECT id FROM g").getJobClient().get();
		try {
			// Polls every 100 ms for up to 60 s until any row is readable; the finally block
			// cancels the endless job even when the assert fails.
			for (long end = System.currentTimeMillis() + 60_000; rows("c", null).isEmpty(); Thread.sleep(100)) {
				assertTrue(System.currentTimeMillis() < end, "no rows committed");
			}
		} finally {
			job.cancel().get();
		}
	}

	/** W3, W4: rows go to the partitions their values name; more open partitions than the limit fail. */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void dynamicPartition(boolean streamTunnel) throws Exception {
		setUp(TableEnvironment.create(new org.apache.flink.configuration.Configuration()));
		wh.create("d", "id", TypeInfoFactory.BIGINT, "|", "ds", "hh");
		// The partition option lists column names, not values, so each row's ds and hh pick its
		// partition; batchSize 1 flushes after every row.
		String options = ", 'useStreamTunnel'='" + streamTunnel + "', 'partition'='ds,hh', 'batchSize'='1'";
		String values = " VALUES (1, '1', 'a'), (2, '1', 'b'), (3, '2', 'a'), (4, '1', 'a')";
		sink("s", "d", "id BIGINT, ds STRING, hh STRING", options);
		tEnv.executeSql("INSERT INTO s" + values).await();
		// Rows 1 and 4 share ds=1,hh=a, so the values open three distinct partitions in total.
		assertEquals("[[1], [4]]", rows("d", "ds=1,hh=a").toString());
		assertEquals("[[2]]", rows("d", "ds=1,hh=b").toString());
		assertEquals("[[3]]", rows("d", "ds=2,hh=a").toString());

		// A limit of 2 is below the three partitions the same values open, so this insert fails;
		// the message is matched in lower case.
		sink("l", "d", "id BIGINT, ds STRING, hh STRING", options + ", 'dynamicPartitionLimit'='2'");
		Exception e = assertThrows(Exception.class, () -> tEnv.executeSql("INSERT INTO l" + values).await());
		assertTrue(ExceptionUtils.findThrowableWithMessage(e, "dynamicpartitionlimit (2").isPresent());
	}

	/** W5: a changelog leaves the last state per key; too many flush threads are refused. */
	@Test
	void upsertChangelog() throws Exception {
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		StreamTableEnvironment streamEnv = StreamTableEnvironment.create(env);
		setUp(streamEnv);
		TableSchema schema = new TableSchema();
		schema.addColumn(new Column("id", TypeInfoFactory.BIGINT));
		schema.addColumn(new Column("name", TypeInfoFactory.STRING));
		wh.odps.tables().create(wh.project, "u", schema, false, Arrays.asList("id"));
		// Row (9, old) is already committed before the changelog runs, and the changelog later
		// updates it.
		wh.write("u", null, new Object[]{9L, "old"});
		// Key 1 is inserted and then updated to a2, key 2 is inserted and then deleted, and key 9
		// gets an UPDATE_AFTER with no before image.
		streamEnv.createTemporaryView("changes", streamEnv.fromChangelogStream(env.fromData(
			Types.ROW_NAMED(new String[]{"id", "name"}, Types.LONG, Types.STRING),
			Row.ofKind(RowKind.INSERT, 1L, "a"), Row.ofKind(RowKind.INSERT, 2L, "b"),
			Row.ofKind(RowKind.UPDATE_BEFORE, 1L, "a"), Row.ofKind(RowKind.UPDATE_AFTER, 1L, "a2"),
			Row.ofKind(RowKind.DELETE, 2L, "b"), Row.ofKind(RowKind.UPDATE_AFTER, 9L, "new"))));
		sink("s", "u", "id BIGINT, name STRING, PRIMARY KEY (id) NOT ENFORCED", ", 'enableUpsert'='true'");
		tEnv.executeSql("INSERT INTO s SELECT * FROM changes").await();
		// Expected: 9 becomes new, 1 becomes a2 and 2 is gone, with 9 read first.
		assertEquals("[[9, new], [1, a2]]", rows("u", null).toString());

		// numFlushThreads 5 exceeds maxNumFlushThreads 4, and executeSql itself throws before any
		// job runs.
		sink("f", "u", "id BIGINT, name STRING", ", 'numFlushThreads'='5', 'maxNumFlushThreads'='4'");
		Exception e = assertThrows(Exception.class, () -> tEnv.executeSql("INSERT INTO f SELECT 1, 'x'"));
		assertTrue(ExceptionUtils.findThrowableWithMessage(e, "numflushthreads(5) is larger than "
			+ "maxnumflushthreads(4)").isPresent());
	}
}
