/*
 * Runs small Flink DataStream jobs that push RowData through an OdpsWriteOperatorFactory sink into
 * a folder-backed warehouse under a JUnit temp dir, then reads the committed row files back with
 * LocalStore and compares them with expected sets. write builds the table, the factory and the job
 * and collects "folder:id" strings, and expected derives the same strings from the row ids.
 * StepSource emits rows in steps, each gated by a checkpoint completion, and records in SEEN how
 * many rows are visible against how many should be committed. SEEN and partDir are static because
 * Flink serializes the source into its tasks, so the running copy can reach the test only through
 * statics.
 */
package org.apache.flink.odps.sink.insert;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.aliyun.odps.Column;
import com.aliyun.odps.LocalStore;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.type.TypeInfoFactory;

import org.apache.flink.api.common.state.CheckpointListener;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.RestartStrategyOptions;
import org.apache.flink.odps.sink.common.OdpsWriteOperatorFactory;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.runtime.client.JobExecutionException;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.types.RowKind;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job F1: DataStream jobs write through OdpsWriteOperatorFactory (coordinated, file-cached) into the stand-in. */
class FileCachedInsertTest {
    /**
     * Shared row type (id, p); the second field carries a dynamic partition value or StepSource's
     * fixed string.
     */
    private static final RowType TYPE = RowType.of(
            new LogicalType[] {new BigIntType(), new VarCharType(VarCharType.MAX_LENGTH)}, new String[] {"id", "p"});
    /**
     * Pairs {visible rows, committed rows}; synchronized because job threads write it while the
     * test thread reads it after execute returns.
     */
    private static final List<long[]> SEEN = Collections.synchronizedList(new ArrayList<>());
    /**
     * Partition folder that StepSource.visible counts; each caller resets it before starting a
     * job.
     */
    private static Path partDir;

    @TempDir
    Path dir;

    /** Writes the rows (id, dynamic(id)) with parallelism 2 into table t (id BIGINT | p) and returns "partition:id" of all rows. */
    private TreeSet<String> write(String table, String partition, boolean group, SourceFunction<RowData> source)
            throws Exception {
        // Table t is always created, even when the factory targets another table, so the
        // missing-table test fails only on the sink's own target.
        Warehouse wh = new Warehouse(dir);
        wh.create("t", "id", TypeInfoFactory.BIGINT, "|", "p");
        // Only p=p0 exists before the job, so any other folder in the results appeared while the
        // job ran.
        wh.addPartition("t", "p=p0");
        TableSchema schema = wh.odps.tables().get(wh.project, "t").getSchema();
        List<Column> columns = new ArrayList<>(schema.getColumns());
        // Partition columns follow the data columns, matching TYPE's (id, p) order.
        columns.addAll(schema.getPartitionColumns());
        // Always table t's p=s folder, whatever table is passed; its parent is also the folder
        // scanned after the job.
        partDir = wh.odps.getStore().tableDir(wh.project, null, "t").resolve("p=s");
        Configuration conf = new Configuration();
        // A 100-byte rolling limit is far below the data written, so writers roll files within a
        // checkpoint.
        conf.set(OdpsOptions.SINK_FILE_ROLLING_MAX_SIZE, MemorySize.parse("100b"));
        // A null partition string switches the sink to dynamic partitioning; a given one such as
        // "p=s" is static.
        OdpsWriteOperatorFactory<RowData> factory = OdpsWriteOperatorFactory.builder()
                .table(conf, new OdpsConf("id", "key", dir.toString(), wh.project, null), wh.project, null, table)
                .schema(new DataSchema(columns, Collections.singletonList("p")), TYPE)
                .partition(partition, partition == null, group)
                .build();
        // With no restart strategy a task failure ends the job, so execute throws
        // JobExecutionException instead of retrying.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(
                new Configuration().set(RestartStrategyOptions.RESTART_STRATEGY, "none"));
        // StepSource waits for a completion after each step, so a StepSource job lasts at least
        // three checkpoints.
        env.setParallelism(2).enableCheckpointing(500);
        // fromSequence(0, 99) yields 100 rows split over two subtasks; a SourceFunction without
        // parallel support must run with parallelism 1.
        DataStream<RowData> rows = source == null
                ? env.fromSequence(0, 99).map(i -> (RowData) GenericRowData.of(i, StringData.fromString(dynamic(i))))
                        .returns(InternalTypeInfo.of(TYPE))
                : env.addSource(source, InternalTypeInfo.of(TYPE)).setParallelism(1);
        // The operator's output is never consumed; the results are read from the folders.
        rows.transform("insert", TypeInformation.of(Object.class), factory);
        env.execute();
        TreeSet<String> out = new TreeSet<>();
        for (Path part : LocalStore.partitionDirs(partDir.getParent())) {
            for (String file : LocalStore.rowFiles(part)) {
                for (Object[] row : LocalStore.readRows(part.resolve(file))) {
                    // A row read back holds only id, because the partition value lives in the
                    // folder name.
                    assertEquals(1, row.length);
                    // A key like "p=p2:63"; add returns false for a repeated key, so a row
                    // committed twice fails with its id.
                    assertEquals(true, out.add(part.getFileName() + ":" + row[0]), "twice: " + row[0]);
                }
            }
        }
        return out;
    }

    /** Each source split (0-49, 50-99) feeds a subtask; p0 exists, p1 and p2 wait for the coordinator to create them. */
    private static String dynamic(long i) {
        // For example i=7 gives "p0", i=63 gives 1 + 63 % 2 = "p2", and i=64 gives "p1".
        return i < 50 ? "p0" : "p" + (1 + i % 2);
    }

    private static TreeSet<String> expected(long n, boolean dynamic) {
        // expected(30, false) yields "p=s:0" to "p=s:29"; both sides are TreeSets, so string order
        // matches.
        return LongStream.range(0, n).mapToObj(i -> (dynamic ? "p=" + dynamic(i) : "p=s") + ":" + i)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void staticPartitionRowsVisibleOnlyOnceTheirCheckpointCommitted() throws Exception {
        // The static list survives earlier tests in the same JVM.
        SEEN.clear();
        assertEquals(expected(30, false), write("t", "p=s", false, new StepSource("x")));
        // Each of the three steps waits for one completion, and each completion follows a
        // snapshot, giving at least 3 + 3 entries.
        assertEquals(true, SEEN.size() >= 6, "observations: " + SEEN.size());
        for (long[] seen : SEEN) {
            // At every snapshot and completion the visible row count must equal the committed
            // count.
            assertEquals(seen[1], seen[0]);
        }
    }

    @Test
    void dynamicPartitions() throws Exception {
        assertEquals(expected(100, true), write("t", null, false, null));
    }

    @Test
    void dynamicPartitionsGrouped() throws Exception {
        // Same rows as the previous test, but with the grouping flag set.
        assertEquals(expected(100, true), write("t", null, true, null));
    }

    /** Group partition on a table without partitions: its blank bucket id creates no partition, rows commit at their checkpoint. */
    @Test
    @Timeout(60)
    void groupPartitionOnTableWithoutPartitions() throws Exception {
        Warehouse wh = new Warehouse(dir);
        wh.create("n", "id", TypeInfoFactory.BIGINT, "p", TypeInfoFactory.STRING);
        // The table is written through its single "_" folder, which StepSource.visible counts
        // here.
        partDir = wh.odps.getStore().tableDir(wh.project, null, "n").resolve(LocalStore.NO_PARTITION);
        OdpsWriteOperatorFactory<RowData> factory = OdpsWriteOperatorFactory.builder()
                .table(new Configuration(), new OdpsConf("id", "key", dir.toString(), wh.project, null), wh.project, null, "n")
                .schema(new DataSchema(wh.odps.tables().get(wh.project, "n").getSchema().getColumns(),
                        Collections.emptyList()), TYPE)
                .partition(null, false, true)
                .build();
        SEEN.clear();
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // One source subtask feeds two sink subtasks.
        env.setParallelism(2).enableCheckpointing(500).addSource(new StepSource("x"), InternalTypeInfo.of(TYPE))
                .setParallelism(1).transform("insert", TypeInformation.of(Object.class), factory);
        env.execute();
        List<Long> ids = new ArrayList<>();
        for (String file : LocalStore.rowFiles(partDir)) {
            for (Object[] row : LocalStore.readRows(partDir.resolve(file))) {
                ids.add((Long) row[0]);
            }
        }
        // Sorting then comparing with the list 0..29 catches both a missing and a duplicated id.
        Collections.sort(ids);
        assertEquals(LongStream.range(0, 30).boxed().collect(Collectors.toList()), ids);
        for (long[] seen : SEEN) {
            assertEquals(seen[1], seen[0]);
        }
    }

    /** A partition that can't be created fails the job instead of leaving its checkpoint waiting. */
    @Test
    @Timeout(60)
    void failedPartitionCreationFailsTheJob() {
        // Every row carries "a/b" as its dynamic partition value; Timeout turns a hang into a test
        // failure.
        assertThrows(JobExecutionException.class, () -> write("t", null, true, new StepSource("a/b")));
    }

    /** A failing coordinator request fails the job instead of leaving the subtasks waiting in their checkpoint. */
    @Test
    void missingTableFailsTheJob() {
        // Table "missing" was never created, while table t was.
        assertThrows(JobExecutionException.class, () -> write("missing", "p=s", false, null));
    }

    /** Upsert into a primary-key table: per key the last row wins, deletes remove, update-befores are dropped. */
    @Test
    void upsertByPrimaryKey() throws Exception {
        Warehouse wh = new Warehouse(dir);
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("id", TypeInfoFactory.BIGINT));
        schema.addColumn(new Column("p", TypeInfoFactory.STRING));
        // Table u has primary key id and no partition columns.
        wh.odps.tables().create(wh.project, "u", schema, false, Collections.singletonList("id"));
        // Seeds 3:old and 5:old so the upsert must keep one and delete the other.
        wh.write("u", null, new Object[] {3L, "old"}, new Object[] {5L, "old"});
        OdpsWriteOperatorFactory<RowData> factory = OdpsWriteOperatorFactory.builder()
                .table(new Configuration().set(OdpsOptions.SINK_OPERATION, "upsert"),
                        new OdpsConf("id", "key", dir.toString(), wh.project, null), wh.project, null, "u")
                .schema(new DataSchema(schema.getColumns(), Collections.emptyList()), TYPE)
                .partition(null, false, false)
                .build();
        // kind (RowKind byte), id, value
        List<RowData> rows = new ArrayList<>();
        // Traced in order: 01a and 01b insert key 1, the later wins as 1:b; 02a inserts 2:a, 12a
        // is an update-before and dropped, 22c gives 2:c; 33old deletes 3; 04a inserts 4 and 34a
        // deletes it; 5 stays untouched.
        for (String op : new String[] {"01a", "02a", "01b", "12a", "22c", "33old", "04a", "34a"}) {
            // Subtracting '0' turns the digit characters into the RowKind byte (0 insert, 1
            // update-before, 2 update-after, 3 delete) and the id.
            rows.add(GenericRowData.ofKind(RowKind.fromByteValue((byte) (op.charAt(0) - '0')),
                    (long) op.charAt(1) - '0', StringData.fromString(op.substring(2))));
        }
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // Parallelism 1 keeps the operations in the listed order, which the per-key result depends
        // on.
        env.setParallelism(1).enableCheckpointing(500).fromCollection(rows, InternalTypeInfo.of(TYPE))
                .transform("upsert", TypeInformation.of(Object.class), factory);
        env.execute();
        Path part = wh.odps.getStore().tableDir(wh.project, null, "u").resolve(LocalStore.NO_PARTITION);
        TreeSet<String> out = new TreeSet<>();
        for (String file : LocalStore.rowFiles(part)) {
            for (Object[] row : LocalStore.readRows(part.resolve(file))) {
                out.add(row[0] + ":" + row[1]);
            }
        }
        // Strings sort lexically in the TreeSet, giving this order.
        assertEquals("[1:b, 2:c, 5:old]", out.toString());
    }

    /**
     * Emits 3 steps of 10 rows, each after a checkpoint completed. At each checkpoint it notes the
     * committed rows against those emitted before the last completed checkpoint, and at each
     * completion against those emitted before this checkpoint.
     */
    private static class StepSource implements SourceFunction<RowData>, CheckpointedFunction, CheckpointListener {
        /**
         * Checkpoint id to number of rows emitted when that checkpoint's snapshot was taken.
         */
        private final Map<Long, Long> emittedAt = new ConcurrentHashMap<>();
        /**
         * Volatile because run executes on the legacy source thread while the checkpoint callbacks
         * run on the task thread.
         */
        private volatile long emitted;
        private volatile long committed;
        /**
         * Count of completed checkpoints; run polls it to know when to start the next step.
         */
        private volatile int completed;
        private final String value;

        StepSource(String value) {
            this.value = value;
        }

        @Override
        public void run(SourceContext<RowData> ctx) throws Exception {
            for (int step = 0; step < 3; step++) {
                // Holding the checkpoint lock keeps a snapshot from falling between the ten rows
                // of one step.
                synchronized (ctx.getCheckpointLock()) {
                    for (int i = 0; i < 10; i++) {
                        ctx.collect(GenericRowData.of(emitted++, StringData.fromString(value)));
                    }
                }
                // Spins until completed moves past the value read on entry; after the third step
                // this also keeps the source running until the checkpoint holding its last rows
                // completes.
                for (int c = completed; completed == c; ) {
                    Thread.sleep(10);
                }
            }
        }

        /**
         * Sums the row counts encoded in the file names of partDir; a folder not yet created
         * counts as 0.
         */
        private static long visible() throws Exception {
            long rows = 0;
            if (Files.isDirectory(partDir)) {
                for (String file : LocalStore.rowFiles(partDir)) {
                    rows += LocalStore.rowCount(file);
                }
            }
            return rows;
        }

        @Override
        public void snapshotState(FunctionSnapshotContext context) throws Exception {
            // Snapshots run under the checkpoint lock, so emitted is a step boundary here.
            emittedAt.put(context.getCheckpointId(), emitted);
            // At snapshot time only rows of earlier completed checkpoints may be visible, so
            // visible is paired with the last committed count.
            SEEN.add(new long[] {visible(), committed});
        }

        @Override
        public void notifyCheckpointComplete(long checkpointId) throws Exception {
            // For example, a snapshot after step two stores 20, and its completion then expects 20
            // rows visible.
            committed = emittedAt.get(checkpointId);
            SEEN.add(new long[] {visible(), committed});
            // Incremented after recording so run cannot emit the next step before this observation
            // is taken.
            completed++;
        }

        /**
         * Nothing is restored; the interface is implemented only to receive snapshotState.
         */
        @Override
        public void initializeState(FunctionInitializationContext context) {
        }

        @Override
        public void cancel() {
        }
    }
}
