/*
 * Runs Flink SQL read jobs against tables that a Warehouse writes under a temporary directory.
 * @BeforeAll creates the shared tables t, d, d2 and pd. ddl builds the CREATE TABLE text, env runs
 * the statements in batch or streaming mode, and rows collects the query output and sorts it. dir
 * and w are static and shared by all tests, so tests that add tables (m, r6, c1, c2) use fresh
 * names.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.dag.Transformation;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.odps.type.TypeInfoFactory.BIGINT;
import static com.aliyun.odps.type.TypeInfoFactory.STRING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The read jobs (R1-R11, L1-L3, C1, C2) from Flink SQL against tables in the stand-in. */
class SqlReadTest {

	/**
	 * ds is an ordinary column here; only the pushdown test declares it as a partition key.
	 */
	static final String COLS = "id BIGINT, name STRING, ds STRING";
	/**
	 * Every row of t in the sorted, space-joined form that rows() produces.
	 */
	static final String ALL = "+I[1, a, 20240101] +I[2, b, 20240101] +I[3, c, 20240102] +I[4, d, 20240201]";
	/**
	 * Starts with a comma because ddl appends the options text directly after the accessKey entry.
	 */
	static final String NEW = ",'useNewApi'='true'";

	@TempDir
	static Path dir;
	static Warehouse w;

	@BeforeAll
	static void tables() throws Exception {
		w = new Warehouse(dir);
		// The columns after "|" are partition columns; the writes below supply ds only through the
		// partition spec.
		w.create("t", "id", BIGINT, "name", STRING, "|", "ds");
		w.write("t", "ds=20240101", new Object[]{1L, "a"}, new Object[]{2L, "b"});
		w.write("t", "ds=20240102", new Object[]{3L, "c"});
		w.write("t", "ds=20240201", new Object[]{4L, "d"});
		w.create("d", "id", BIGINT, "name", STRING);
		// A null spec writes the unpartitioned table d.
		w.write("d", null, new Object[]{1L, "x"}, new Object[]{3L, "z"});
		w.create("d2", "id", BIGINT, "name", STRING);
		// d2 holds two rows for id 1, which the lookup join with many rows per key relies on.
		w.write("d2", null, new Object[]{1L, "x"}, new Object[]{1L, "y"}, new Object[]{3L, "z"});
		w.create("pd", "id", BIGINT, "name", STRING, "|", "ds");
		// Of pd's two partitions, ds=2 is the greater one, so max_pt() selects the row "new".
		w.write("pd", "ds=1", new Object[]{1L, "old"});
		w.write("pd", "ds=2", new Object[]{1L, "new"});
	}

	/**
	 * endPoint is the temporary directory and the credentials are fixed. The with text is appended
	 * verbatim, so it must be empty or start with a comma.
	 */
	static String ddl(String name, String cols, String connector, String table, String with) {
		return String.format("CREATE TABLE %s (%s) WITH ('connector'='%s','endPoint'='%s','project'='%s'," +
			"'tableName'='%s','accessId'='id','accessKey'='key'%s)", name, cols, connector, dir, w.project, table, with);
	}

	static TableEnvironment env(boolean batch, String... ddls) {
		TableEnvironment env = TableEnvironment.create(
			batch ? EnvironmentSettings.inBatchMode() : EnvironmentSettings.inStreamingMode());
		for (String ddl : ddls) {
			env.executeSql(ddl);
		}
		return env;
	}

	/** Rows of the query, sorted, as one string. */
	static String rows(TableEnvironment env, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (CloseableIterator<Row> it = env.executeSql(sql).collect()) {
			it.forEachRemaining(r -> rows.add(r.toString()));
		}
		// Natural order makes the result independent of the order in which parallel splits emit
		// their rows.
		rows.sort(null);
		return String.join(" ", rows);
	}

	/** Rows of a query on table t, with the given options. */
	static String read(boolean batch, String with, String sql) throws Exception {
		return rows(env(batch, ddl("t", COLS, "odps", "t", with)), sql);
	}

	@Test
	void oldApiBatchAndStream() throws Exception {
		// R1, R2
		assertEquals(ALL, read(true, ",'useNewApi'='false','environmentType'='batch'", "SELECT * FROM t"));
		assertEquals(ALL, read(false, ",'environmentType'='stream','exitAfterFinish'='true'", "SELECT * FROM t"));
	}

	@Test
	void newApiTunnelArrowAndBoundedStream() throws Exception {
		// R3 (shared split pool), R4, R5
		assertEquals(ALL, read(true, NEW + ",'dynamicLoadBalance'='true'", "SELECT * FROM t"));
		assertEquals(ALL, read(true, NEW + ",'useArrow'='true'", "SELECT * FROM t"));
		assertEquals(ALL, read(false, NEW, "SELECT * FROM t"));
	}

	@Test
	void partitionOption() throws Exception {
		// R7: exact, wildcard, regex, max_pt()
		assertEquals("+I[3]", read(true, NEW + ",'partition'='ds=20240102'", "SELECT id FROM t"));
		// The wildcard ds=202401* matches 20240101 and 20240102, giving ids 1, 2 and 3.
		assertEquals("+I[1] +I[2] +I[3]", read(true, NEW + ",'partition'='ds=202401*'", "SELECT id FROM t"));
		assertEquals("+I[4]", read(true, NEW + ",'partition'='regex:ds=2024020[1-9]'", "SELECT id FROM t"));
		assertEquals("+I[4, 20240201]", read(true, NEW + ",'partition'='max_pt()'", "SELECT id, ds FROM t"));
	}

	@Test
	void partitionAndProjectionPushDown() throws Exception {
		// R8: only the remaining partition reaches the source; R9: columns in the query's order
		TableEnvironment env = env(true, ddl("t", COLS + ") PARTITIONED BY (ds", "odps", "t", NEW));
		String sql = "SELECT name, id FROM t WHERE ds = '20240102'";
		// On failure, the assertion message shows the full plan.
		assertTrue(env.explainSql(sql).contains("partitions=[{ds=20240102}], project=[name, id]"), env.explainSql(sql));
		assertEquals("+I[c, 3]", rows(env, sql));
	}

	@Test
	void modifiedPartitionSkipped() throws Exception {
		// R10: the download session the read takes is cached; a later write makes it stale
		w.create("m", "id", BIGINT, "name", STRING, "|", "ds");
		w.write("m", "ds=1", new Object[]{1L, "a"});
		w.write("m", "ds=2", new Object[]{2L, "b"});
		// The session for ds=1 is taken before the third row is written. The expected result
		// "+I[2]" therefore means that all of ds=1, now rows 1 and 3, is skipped.
		OdpsMetadataProvider.getDownloadSession(OdpsUtils.createTableTunnel(w.conf), w.project, "m", "ds=1");
		w.write("m", "ds=1", new Object[]{3L, "c"});
		TableEnvironment env = env(true, ddl("m", COLS, "odps", "m", NEW + ",'modifiedTableOperation'='SKIP'"));
		assertEquals("+I[2]", rows(env, "SELECT id FROM m"));
	}

	@Test
	void inferredParallelism() throws Exception {
		// R11: the source of table t (known size) gets ceil(size / size-per-parallelism), bounded by max
		long size = w.odps.tables().get(w.project, "t").getSize();
		// For example, a size of 11 gives "6b" per parallelism, and ceil(11 / 6) = 2. This stays 2
		// for any size of at least 2.
		assertEquals(2, sourceParallelism((size + 1) / 2 + "b", 5));
		// At 1 byte per parallelism, the size alone asks for many sources, so the max of 3
		// decides.
		assertEquals(3, sourceParallelism("1b", 3));
	}

	static int sourceParallelism(String sizePerParallelism, int max) {
		StreamTableEnvironment env = StreamTableEnvironment.create(
			StreamExecutionEnvironment.getExecutionEnvironment(), EnvironmentSettings.inBatchMode());
		env.getConfig().set("table.exec.odps.infer-source-parallelism.size-per-parallelism", sizePerParallelism);
		env.getConfig().set("table.exec.infer-source-parallelism.max", String.valueOf(max));
		env.executeSql(ddl("t", COLS, "odps", "t", NEW));
		// The source is the predecessor that has no inputs.
		for (Transformation<?> t : env.toDataStream(env.sqlQuery("SELECT * FROM t")).getTransformation()
			.getTransitivePredecessors()) {
			if (t.getInputs().isEmpty()) {
				return t.getParallelism();
			}
		}
		throw new AssertionError("no source");
	}

	@Test
	void lookupJoins() throws Exception {
		// L1 primary key, L2 many rows per key, L3 partition max_pt(); t is the probe side
		String join = "SELECT p.id, d.name FROM p JOIN %s FOR SYSTEM_TIME AS OF p.pt AS d ON p.id = d.id";
		TableEnvironment env = env(false, ddl("p", COLS + ", pt AS PROCTIME()", "odps", "t", NEW),
			ddl("d", "id BIGINT, name STRING, PRIMARY KEY (id) NOT ENFORCED", "odps", "d", ",'cacheTTLMs'='60000'"),
			ddl("d2", "id BIGINT, name STRING", "odps", "d2", ""),
			ddl("pd", "id BIGINT, name STRING, ds STRING", "odps", "pd", ",'partition'='max_pt()'"),
			ddl("small", "id BIGINT, name STRING", "odps", "d2", ",'maxRowCount'='2'"));
		// d has ids 1 and 3. The inner join drops the probe rows 2 and 4 of t.
		assertEquals("+I[1, x] +I[3, z]", rows(env, String.format(join, "d")));
		// Id 1 matches both rows of d2, so it yields two output rows.
		assertEquals("+I[1, x] +I[1, y] +I[3, z]", rows(env, String.format(join, "d2")));
		assertEquals("+I[1, new]", rows(env, String.format(join, "pd")));
		// small reads d2, which holds three rows, more than its maxRowCount of 2. The join must
		// fail with a message naming that option.
		Exception e = assertThrows(Exception.class,
			() -> rows(env, String.format(join, "small")));
		assertTrue(ExceptionUtils.findThrowableWithMessage(e, "maxRowCount").isPresent(), e.toString());
	}

	@Test
	void continuousReads() throws Exception {
		// R6 through 'odps', C1 (legacy) and C2 (new API) through 'continuous-odps'
		continuous("r6", "odps", NEW);
		continuous("c1", "continuous-odps", ",'useNewApi'='false'");
		continuous("c2", "continuous-odps", NEW + ",'modifiedTableOperation'='SKIP'");
	}

	/** From startPartition ds=2 on: the existing ds=2, then ds=3 added while the job runs. */
	static void continuous(String table, String connector, String with) throws Exception {
		w.create(table, "id", BIGINT, "name", STRING, "|", "ds");
		w.write(table, "ds=1", new Object[]{1L, "a"});
		w.write(table, "ds=2", new Object[]{2L, "b"});
		TableEnvironment env = env(false, ddl(table, COLS, connector, table,
			with + ",'startPartition'='ds=2','subscribeIntervalInSec'='1'"));
		try (CloseableIterator<Row> it = env.executeSql("SELECT id, ds FROM " + table).collect()) {
			// Because startPartition is ds=2, the ds=1 row is never read. The first row to arrive
			// is from ds=2.
			assertEquals("+I[2, 2]", it.next().toString());
			w.write(table, "ds=3", new Object[]{3L, "c"});
			// next() blocks until the source, polling every second, finds the partition ds=3
			// written after the job started.
			assertEquals("+I[3, 3]", it.next().toString());
		}
	}

	@Test
	void partitionWithStartPartitionIsRejected() {
		// Setting both 'partition' and 'startPartition' must fail with the quoted message.
		Exception e = assertThrows(Exception.class, () -> read(false,
			NEW + ",'partition'='ds=20240101','startPartition'='ds=20240102'", "SELECT * FROM t"));
		assertTrue(ExceptionUtils.findThrowableWithMessage(e,
			"'partition' and 'startPartition' can not be specified").isPresent(), e.toString());
	}
}
