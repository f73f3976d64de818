/*
 * Builds the connector's new-API sources directly, as the dynamic table source would, and runs
 * them on a local mini cluster to check which rows each reads. All tests share one static
 * warehouse created once for the class, so each test uses its own table names. Test tables have
 * columns id, name, amount and ts plus partition ds; write fills them with predictable rows, and
 * expected builds the matching strings. run collects a bounded job's output and sorts it, while
 * the continuous test uses an async job, a static synchronized sink list and a savepoint to cover
 * restore.
 */
package com.alibaba.ververica.connectors.odps.newsource;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.Warehouse;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.util.OdpsMetadataProvider;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.configuration.CompressionCodec;
import com.aliyun.odps.type.TypeInfoFactory;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.StateRecoveryOptions;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.core.execution.SavepointFormatType;
import org.apache.flink.odps.source.OdpsSplitStrategy;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** New-API sources built as OdpsDynamicTableSource builds them, run on a local mini cluster. */
class NewSourceTest {

    /**
     * The converters are built with this zone, so timestamps written at UTC midnight come back
     * eight hours later, as 08:00 in expected.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * The five Flink fields are the four data columns plus partition column ds, which is why each
     * row string ends with the partition value.
     */
    private static final RowType ROW = RowType.of(new BigIntType(), new VarCharType(VarCharType.MAX_LENGTH),
            new DecimalType(10, 2), new TimestampType(3), new VarCharType(VarCharType.MAX_LENGTH));
    private static final TypeInformation<RowData> TYPE = InternalTypeInfo.of(ROW);
    /**
     * Static so that Collect, a static class serialized into the job, can reach it. It is
     * synchronized because task threads add to it while the test thread polls its size.
     */
    private static final List<String> SINK = Collections.synchronizedList(new ArrayList<>());

    @TempDir
    static Path dir;
    private static Warehouse wh;

    @BeforeAll
    static void warehouse() {
        wh = new Warehouse(dir);
    }

    /** A table (id, name, amount, ts) partitioned by ds=d, with rows id=10*d+i, i=1..n, in each partition. */
    private static void createTable(String table, int n, String... partitions) throws Exception {
        wh.create(table, "id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING,
                "amount", TypeInfoFactory.getDecimalTypeInfo(10, 2), "ts", TypeInfoFactory.DATETIME, "|", "ds");
        for (String pt : partitions) {
            write(table, pt, n);
        }
    }

    private static void write(String table, String partition, int n) throws Exception {
        Object[][] rows = new Object[n][];
        for (int i = 1; i <= n; i++) {
            // id is the partition number times ten plus i, so ds=3 with i=2 gives 32. name is
            // partition + "#" + i, amount is i.25, and ts is i seconds past UTC midnight.
            // substring(3) drops "ds=", so partition names must have exactly that form.
            rows[i - 1] = new Object[] {Long.parseLong(partition.substring(3)) * 10 + i, partition + "#" + i,
                    new BigDecimal(i + ".25"), ZonedDateTime.of(2024, 1, 1, 0, 0, i, 0, ZoneId.of("UTC"))};
        }
        wh.write(table, partition, rows);
    }

    private static org.apache.flink.odps.util.OdpsConf orgConf() {
        // Config for the org.apache.flink.odps source, pointing at the same folder and project as
        // wh.conf.
        return new org.apache.flink.odps.util.OdpsConf("id", "key", dir.toString(), wh.project, null);
    }

    private static ODPSColumn[] columns(String table) {
        return OdpsUtils.getOdpsTableSchema(wh.conf, table).getColumns().toArray(new ODPSColumn[0]);
    }

    private static BatchOdpsSource tunnelSource(String table, boolean dynamic, long splitSize,
            OdpsModifiedTableOption option, String... partitions) {
        ODPSColumn[] cols = columns(table);
        // The boolean after wh.conf is true for the partitioned tables here, and
        // nonPartitionedTableIsReadWhole passes false. batchReadsEveryRowOnce pairs dynamic=false
        // with splitSize 1 and dynamic=true with 1 << 28, and both must yield every row exactly
        // once.
        return new BatchOdpsSource(wh.conf, true, table, Arrays.asList(partitions), cols,
                OdpsUtils.createColumnConverters(cols, ROW, ZONE), TYPE, new OdpsCompressOption(),
                2, 1, 10, option, dynamic, null, splitSize);
    }

    private static StreamingOdpsSource streamingSource(String table, String start, String... partitions) {
        ODPSColumn[] cols = columns(table);
        // start is the start partition. boundedStreamingReadEnds passes an empty one and expects
        // the read to end, while the continuous test passes ds=2.
        return new StreamingOdpsSource(wh.conf, true, table, start, Arrays.asList(partitions), cols,
                OdpsUtils.createColumnConverters(cols, ROW, ZONE), TYPE, new OdpsCompressOption(),
                100, 100, 1, 10, OdpsModifiedTableOption.NONE);
    }

    private static DataStream<String> stream(StreamExecutionEnvironment env, Source<RowData, ?, ?> source) {
        // No watermarks are needed. Each RowData becomes its toString, so results compare as
        // strings such as +I(11,ds=1#1,1.25,...,1).
        return env.fromSource(source, WatermarkStrategy.noWatermarks(), "odps").map(Object::toString, Types.STRING);
    }

    private static List<String> run(Source<RowData, ?, ?> source, RuntimeExecutionMode mode) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Parallelism 2 spreads splits over two readers whose output interleaves, so run sorts it.
        // expected lists rows by partition, then i, which equals the sorted order as long as n
        // stays below 10 and partition numbers are single digits (11 < 12 < 31).
        env.setRuntimeMode(mode).setParallelism(2);
        List<String> out = new ArrayList<>();
        // executeAndCollect only runs out when the job ends, so run suits bounded sources only.
        stream(env, source).executeAndCollect().forEachRemaining(out::add);
        return out.stream().sorted().collect(Collectors.toList());
    }

    private static List<String> expected(int n, String... partitions) {
        List<String> rows = new ArrayList<>();
        for (String pt : partitions) {
            for (int i = 1; i <= n; i++) {
                // For ds=1 and i=2 this gives +I(12,ds=1#2,2.25,...T08:00:02,1).
                rows.add(String.format("+I(%s%d,%s#%d,%d.25,2024-01-01T08:00:%02d,%s)",
                        pt.substring(3), i, pt, i, i, i, pt.substring(3)));
            }
        }
        return rows;
    }

    /** R3 (per reader and from a shared pool, one row or one partition per split) and R4 (Arrow). */
    @Test
    void batchReadsEveryRowOnce() throws Exception {
        createTable("t_batch", 5, "ds=1", "ds=2", "ds=3");
        // ds=2 exists but is not requested, so its rows must not appear.
        List<String> rows = expected(5, "ds=1", "ds=3");
        OdpsModifiedTableOption none = OdpsModifiedTableOption.NONE;
        assertEquals(rows, run(tunnelSource("t_batch", false, 1, none, "ds=1", "ds=3"), RuntimeExecutionMode.BATCH));
        // 1 << 28 is 268435456, far above 1, so the two runs split the same data very differently
        // but must agree.
        assertEquals(rows, run(tunnelSource("t_batch", true, 1 << 28, none, "ds=1", "ds=3"), RuntimeExecutionMode.BATCH));

        ODPSTableSchema schema = OdpsUtils.getOdpsTableSchema(wh.conf, "t_batch");
        List<String> pts = Arrays.asList("ds=1", "ds=3");
        // Covers the org source both ways: a null strategy with the boolean true, and ROW_OFFSET
        // with false, since that argument is strategy == null.
        for (OdpsSplitStrategy strategy : new OdpsSplitStrategy[] {null, OdpsSplitStrategy.ROW_OFFSET}) {
            assertEquals(rows, run(new org.apache.flink.odps.source.BatchOdpsSource(
                    orgConf(), true,
                    TableIdentifier.of(wh.project, "t_batch"), pts, OdpsUtils.toOdpsColumn(columns("t_batch")),
                    OdpsUtils.toOdpsColumn(OdpsUtils.getSerializableSelectedPtColumns(schema, pts)), TYPE,
                    2, 1, 10, strategy == null, strategy, CompressionCodec.NO_COMPRESSION, 1, ZONE),
                    RuntimeExecutionMode.BATCH));
        }
    }

    /** R3/R4 on a non-partitioned table: the whole table through both paths. */
    @Test
    void nonPartitionedTableIsReadWhole() throws Exception {
        wh.create("t_flat", "id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING);
        wh.write("t_flat", null, new Object[] {1L, "a"}, new Object[] {2L, "b"}, new Object[] {3L, "c"});
        RowType row = RowType.of(new BigIntType(), new VarCharType(VarCharType.MAX_LENGTH));
        ODPSColumn[] cols = columns("t_flat");
        List<String> rows = Arrays.asList("+I(1,a)", "+I(2,b)", "+I(3,c)");
        // The Flink row has only id and name, because the table has no partition column and the
        // partition list is empty.
        assertEquals(rows, run(new BatchOdpsSource(wh.conf, false, "t_flat", Collections.emptyList(), cols,
                OdpsUtils.createColumnConverters(cols, row, ZONE), InternalTypeInfo.of(row), new OdpsCompressOption(),
                2, 1, 10, OdpsModifiedTableOption.NONE, false, null, 1), RuntimeExecutionMode.BATCH));
        // The selected partition columns are an empty list here, matching a table without
        // partitions.
        assertEquals(rows, run(new org.apache.flink.odps.source.BatchOdpsSource(orgConf(), false,
                TableIdentifier.of(wh.project, "t_flat"), Collections.emptyList(), OdpsUtils.toOdpsColumn(cols),
                new ArrayList<>(), InternalTypeInfo.of(row), 2, 1, 10, false, null, CompressionCodec.NO_COMPRESSION,
                1, ZONE), RuntimeExecutionMode.BATCH));
    }

    /** R5: without a start partition the streaming source reads the given partitions and ends. */
    @Test
    void boundedStreamingReadEnds() throws Exception {
        createTable("t_bounded", 3, "ds=1", "ds=2", "ds=3");
        // ds=1 is not listed and must be absent; the job ending at all shows the read is bounded.
        assertEquals(expected(3, "ds=2", "ds=3"),
                run(streamingSource("t_bounded", "", "ds=2", "ds=3"), RuntimeExecutionMode.STREAMING));
    }

    /** R10: a partition written after its download session was created is skipped or fails the read. */
    @Test
    void modifiedPartitionIsSkippedOrFails() throws Exception {
        createTable("t_modified", 3, "ds=1", "ds=2");
        // The enumerator will take this cached session, which the write below makes stale.
        OdpsMetadataProvider.getDownloadSession(OdpsUtils.createTableTunnel(wh.conf), wh.project, "t_modified", "ds=1");
        // This write leaves the cached session for ds=1 out of date.
        write("t_modified", "ds=1", 1);
        // With SKIP, ds=1 is dropped whole and only the three rows of ds=2 come back.
        assertEquals(expected(3, "ds=2"), run(tunnelSource("t_modified", false, 1, OdpsModifiedTableOption.SKIP,
                "ds=1", "ds=2"), RuntimeExecutionMode.BATCH));
        // With NONE, the same stale partition fails the job; the check only looks for "modified"
        // anywhere in the cause chain.
        Exception e = assertThrows(Exception.class, () -> run(tunnelSource("t_modified", false, 1,
                OdpsModifiedTableOption.NONE, "ds=1", "ds=2"), RuntimeExecutionMode.BATCH));
        assertTrue(ExceptionUtils.findThrowableWithMessage(e, "modified").isPresent());
    }

    /** R6/C2: partitions from the start one in order, one added later; a restored job reads only new ones. */
    @Test
    void continuousReadFollowsNewPartitionsAcrossRestore() throws Exception {
        createTable("t_cont", 2, "ds=1", "ds=2", "ds=3");
        createTable("t_stage", 2, "ds=4");
        // The job starts at ds=2, so ds=1 is never read; the first 4 rows are the two each of ds=2
        // and ds=3.
        JobClient job = startContinuous(null);
        awaitSink(4);
        // Moved in with its rows, so that discovery cannot find it empty.
        Path tables = dir.resolve(wh.project);
        // The move relies on the project/table/partition folder layout under dir; t_stage exists
        // only to produce the files for ds=4.
        Files.move(tables.resolve("t_stage/ds=4"), tables.resolve("t_cont/ds=4"), StandardCopyOption.ATOMIC_MOVE);
        awaitSink(6);
        // false means event time is not advanced to its end; the returned savepoint path is used
        // for the restore below.
        String savepoint = job.stopWithSavepoint(false, dir.resolve("sp").toUri().toString(),
                SavepointFormatType.CANONICAL).get();
        // SINK is compared in arrival order, not sorted; with parallelism 1, partitions arrive in
        // order starting from ds=2.
        assertEquals(expected(2, "ds=2", "ds=3", "ds=4"), SINK);

        // ds=5 is written while no job runs. The restored job must pick it up without re-reading
        // ds=2 to ds=4.
        write("t_cont", "ds=5", 2);
        job = startContinuous(savepoint);
        awaitSink(8);
        // The extra wait lets any duplicate re-read reach SINK before the final assert.
        Thread.sleep(500);
        job.cancel().get();
        assertEquals(expected(2, "ds=2", "ds=3", "ds=4", "ds=5"), SINK);
    }

    private static JobClient startContinuous(String savepoint) throws Exception {
        Configuration config = new Configuration();
        // Only a restore sets the savepoint path; the first start passes null.
        if (savepoint != null) {
            config.set(StateRecoveryOptions.SAVEPOINT_PATH, savepoint);
        }
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(config);
        env.setParallelism(1);
        // Both runs use start partition ds=2, so after a restore only the restored state can keep
        // ds=2 to ds=4 from being read again.
        stream(env, streamingSource("t_cont", "ds=2")).addSink(new Collect());
        return env.executeAsync();
    }

    private static void awaitSink(int rows) throws InterruptedException {
        // Polls up to 600 times every 100 ms, about 60 s. On timeout it returns silently and
        // leaves the next assert to fail.
        for (int i = 0; i < 600 && SINK.size() < rows; i++) {
            Thread.sleep(100);
        }
    }

    private static class Collect implements SinkFunction<String> {
        @Override
        public void invoke(String value, Context context) {
            SINK.add(value);
        }
    }
}
