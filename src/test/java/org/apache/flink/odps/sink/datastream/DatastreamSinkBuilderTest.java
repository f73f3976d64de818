/*
 * Runs small DataStream jobs whose sinks come from DatastreamSinkBuilder, then reads the written
 * partitions back through a TableTunnel download session. builder() creates the Warehouse and each
 * table on first use. run() wires a collection or a custom source to the sink and blocks until the
 * job ends. The exactly-once tests use GatedSource and FailOnce, whose static fields are shared
 * between the test thread and the job's threads, so each test resets them before running. They
 * check that rows become readable only after their checkpoint completes, and that a failure before
 * the commit loses and repeats nothing.
 */
package org.apache.flink.odps.sink.datastream;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.TypeInfoFactory;

import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.api.common.state.CheckpointListener;
import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.types.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Jobs D1-D5: DataStream jobs with checkpointing write through the builder's sinks into the stand-in. */
class DatastreamSinkBuilderTest {
    /**
     * Partition from the name field, e.g. Row.of(1L, "a") goes to "p=a".
     */
    private static final PartitionAssigner<Row> BY_NAME = (row, ctx) -> "p=" + row.getField(1);
    /**
     * Two rows named a and one named b, so dynamic partitioning yields p=a with ids 1 and 3, and
     * p=b with id 2.
     */
    private static final Row[] ROWS = {Row.of(1L, "a"), Row.of(2L, "b"), Row.of(3L, "a")};

    @TempDir
    Path dir;
    /**
     * JUnit builds a new test instance per test, so each test starts with its own Warehouse in its
     * own folder.
     */
    Warehouse wh;

    private DatastreamSinkBuilder<Row> builder(String table, String... options) throws Exception {
        if (wh == null) {
            wh = new Warehouse(dir);
        }
        // The table is created only once per name, so a second call, like the second upsert run,
        // writes into the existing table.
        if (!wh.odps.tables().exists(wh.project, table)) {
            TableSchema schema = new TableSchema();
            schema.addColumn(new com.aliyun.odps.Column("id", TypeInfoFactory.BIGINT));
            schema.addColumn(new com.aliyun.odps.Column("name", TypeInfoFactory.STRING));
            schema.addPartitionColumn(new com.aliyun.odps.Column("p", TypeInfoFactory.STRING));
            wh.odps.tables().create(wh.project, table, schema, false, Collections.singletonList("id"));
        }
        Configuration conf = new Configuration();
        // Options are given as alternating key and value arguments.
        for (int i = 0; i < options.length; i += 2) {
            conf.setString(options[i], options[i + 1]);
        }
        return DatastreamSinkBuilder.builder(conf, new OdpsConf("id", "key", dir.toString(), wh.project, null),
                TableIdentifier.of(wh.project, table));
    }

    private List<String> rows(String table, String partition) throws Exception {
        // Each record is rendered as id followed by name, e.g. "1a", and the list is sorted so
        // write order does not matter.
        TableTunnel.DownloadSession s = new TableTunnel(wh.odps)
                .createDownloadSession(wh.project, table, new PartitionSpec(partition));
        RecordReader reader = s.openRecordReader(0, s.getRecordCount(), null, null);
        List<String> out = new ArrayList<>();
        for (Record r; (r = reader.read()) != null; ) {
            out.add(r.get(0) + "" + r.get(1));
        }
        Collections.sort(out);
        return out;
    }

    private static void run(SourceFunction<Row> source, SinkFunction<Row> sink, Row... rows) throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // In phase 1 the interval is an hour, so no checkpoint completes during the run and only
        // the idle-partition timer can make rows visible; otherwise checkpoints run every 200 ms.
        env.setParallelism(1).enableCheckpointing(source instanceof GatedSource && GatedSource.phase == 1 ? 3600000 : 200);
        (source == null ? env.fromCollection(Arrays.asList(rows), Types.ROW(Types.LONG, Types.STRING))
                : env.addSource(source, Types.ROW(Types.LONG, Types.STRING))).addSink(sink);
        // Blocks until the source ends and the job finishes.
        env.execute();
    }

    @Test
    void dynamicPartitionsThroughBatchTunnelAndUpsert() throws Exception {
        run(null, builder("t").withPartitionAssigner(BY_NAME).build(), ROWS);
        assertEquals(Arrays.asList("1a", "3a"), rows("t", "p=a"));
        assertEquals(Arrays.asList("2b"), rows("t", "p=b"));

        PartitionAssigner<Row> fixed = (row, ctx) -> "p=k";
        // Both runs write to one fixed partition, and the operation name is accepted in upper and
        // in lower case.
        run(null, builder("u", "sink.operation", "UPSERT").withPartitionAssigner(fixed).build(), ROWS);
        run(null, builder("u", "sink.operation", "upsert").withPartitionAssigner(fixed).build(), Row.of(1L, "x"), Row.of(4L, "y"));
        // The second run replaced id 1's name with x and added id 4, while ids 2 and 3 kept their
        // first-run values.
        assertEquals(Arrays.asList("1x", "2b", "3a", "4y"), rows("u", "p=k"));
    }

    @Test
    void dynamicPartitionsThroughStreamingTunnel() throws Exception {
        run(null, builder("t").withPartitionAssigner(BY_NAME).useStreamingTunnel().build(), ROWS);
        assertEquals(Arrays.asList("1a", "3a"), rows("t", "p=a"));
        assertEquals(Arrays.asList("2b"), rows("t", "p=b"));
        // builder(...) runs when the method reference is created, so only build() runs inside
        // assertThrows and must raise this exact message.
        assertEquals("Dynamic partition with streaming tunnel does not support upsert operation",
                assertThrows(IllegalArgumentException.class,
                        builder("t", "sink.operation", "upsert").withPartitionAssigner(BY_NAME).useStreamingTunnel()::build).getMessage());
        // With neither an assigner nor a static partition, the builder treats the sink as
        // dynamically partitioned and build() fails.
        assertEquals("PartitionAssigner cannot be null when dynamic partition is set",
                assertThrows(NullPointerException.class, builder("t")::build).getMessage());
    }

    @Test
    void interceptorDropsFilteredRecords() throws Exception {
        run(null, builder("t").withPartitionAssigner(BY_NAME).withSinkInterceptor(new DropB()).build(), ROWS);
        assertEquals(Arrays.asList("1a", "3a"), rows("t", "p=a"));
        // All b rows were dropped before writing, so partition p=b was never created.
        assertFalse(wh.odps.tables().get(wh.project, "t").hasPartition(new PartitionSpec("p=b")));
    }

    @Test
    void idlePartitionsReleasedByTimer() throws Exception {
        // Phase 1 lets GatedSource emit at once, and run() then sets the hour-long checkpoint
        // interval, so the 100 ms idle timeout is what must release the rows.
        GatedSource.phase = 1;
        checkVisible(builder("t", "sink.idle-partition-timeout-ms", "100").withPartitionAssigner(BY_NAME));
        assertEquals(Arrays.asList("2b"), rows("t", "p=b"));
    }

    @Test
    void exactlyOnceRecordsVisibleOnlyAfterCheckpoint() throws Exception {
        checkVisibleAfterCheckpoint(builder("t").enableExactlyOnce().withStaticPartition("p=s"));
    }

    @Test
    void exactlyOnceArrowVisibleOnlyAfterCheckpoint() throws Exception {
        checkVisibleAfterCheckpoint(builder("t").enableExactlyOnce().withStaticPartition("p=s").useArrowWriter());
        assertEquals("Arrow writer does not support upsert operation", assertThrows(IllegalArgumentException.class,
                builder("t", "sink.operation", "upsert").enableExactlyOnce().useArrowWriter()::build).getMessage());
    }

    @Test
    void exactlyOnceRecordsAfterFailoverBeforeCommit() throws Exception {
        // The builder is made before the job starts; the static flags are reset because they
        // outlive earlier runs in the same JVM.
        SinkFunction<Row> sink = builder("t").enableExactlyOnce().withStaticPartition("p=s").build();
        FailOnce.checkpoint = -1;
        FailOnce.complete = FailOnce.failed = false;
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // A buffer timeout of 0 sends row 5 to the map at once; one restart with no delay allows
        // exactly the single injected failure.
        env.setParallelism(1).setBufferTimeout(0).enableCheckpointing(100)
                .setRestartStrategy(RestartStrategies.fixedDelayRestart(1, 0));
        // disableChaining puts the source in its own task, so its checkpoint-complete notice still
        // arrives while the map and sink task is blocked in check().
        env.addSource(new FailOnce(), Types.ROW(Types.LONG, Types.STRING)).disableChaining()
                .map(FailOnce::check, Types.ROW(Types.LONG, Types.STRING)).addSink(sink);
        env.execute();
        // Rows 0-4 come from the checkpoint that completed before the failure, and rows 5-9 are
        // replayed once from the restored next = 5.
        assertEquals(Arrays.asList("0a", "1a", "2a", "3a", "4a", "5a", "6a", "7a", "8a", "9a"), rows("t", "p=s"));
    }

    /** Emits 0-9, 5 right after the first checkpoint; on 5 the sink's task awaits that checkpoint, fails once. */
    static class FailOnce implements SourceFunction<Row>, CheckpointedFunction, CheckpointListener {
        /**
         * Id of the first checkpoint taken when next is 5, which covers exactly rows 0-4; it is -1
         * until that checkpoint exists.
         */
        static volatile long checkpoint;
        static volatile boolean complete, failed;
        private transient ListState<Long> state;
        private long next;

        @Override
        public void run(SourceContext<Row> ctx) throws Exception {
            while (next < 10) {
                // Holds back row 5 until that checkpoint has been taken, so rows 0-4 and the rest
                // fall on different sides of it.
                while (next == 5 && checkpoint < 0) {
                    Thread.sleep(1);
                }
                // Emitting and incrementing under the checkpoint lock keeps each snapshot's next
                // consistent with the rows already sent.
                synchronized (ctx.getCheckpointLock()) {
                    ctx.collect(Row.of(next++, "a"));
                }
            }
        }

        static Row check(Row row) throws Exception {
            // Only the first attempt fails; failed is static, so after the restart row 5 passes
            // through.
            if (!failed && (Long) row.getField(0) == 5) {
                // Waits until the checkpoint covering rows 0-4 has completed, so the failure
                // happens after it completes but before the sink's task can act on it.
                while (!complete) {
                    Thread.sleep(1);
                }
                failed = true;
                throw new IllegalStateException("fail");
            }
            return row;
        }

        @Override
        public void snapshotState(FunctionSnapshotContext context) throws Exception {
            state.update(Collections.singletonList(next));
            // Records only the first snapshot taken at next == 5; later snapshots leave checkpoint
            // unchanged.
            if (next == 5 && checkpoint < 0) {
                checkpoint = context.getCheckpointId();
            }
        }

        @Override
        public void initializeState(FunctionInitializationContext context) throws Exception {
            state = context.getOperatorStateStore().getListState(new ListStateDescriptor<>("next", Long.class));
            // On restore, next is taken from the state (5 here); on a fresh start the list is
            // empty and next stays 0.
            for (Long n : state.get()) {
                next = n;
            }
        }

        @Override
        public void notifyCheckpointComplete(long id) {
            // The |= keeps the flag set once the awaited checkpoint has completed.
            complete |= id == checkpoint;
        }

        @Override
        public void cancel() {
        }
    }

    private void checkVisibleAfterCheckpoint(DatastreamSinkBuilder<Row> builder) throws Exception {
        // Phase 0 makes the source wait for a first snapshot before emitting, so the rows belong
        // to a later checkpoint.
        GatedSource.phase = 0;
        checkVisible(builder);
        assertEquals(Arrays.asList("1a", "2b", "3a"), rows("t", "p=s"));
    }

    /** Runs the gated source (without checkpoints if it starts in phase 1) until the rows are visible. */
    private void checkVisible(DatastreamSinkBuilder<Row> builder) throws Exception {
        // visible counts the records in table t, which the source polls, and failure collects any
        // violation seen inside the job.
        GatedSource.failure = null;
        GatedSource.visible = () -> wh.odps.tables().get(wh.project, "t").getRecordNum();
        run(new GatedSource(), builder.build());
        // null means the rows became visible in time and were not visible during the checkpoint
        // that followed their emission.
        assertNull(GatedSource.failure);
    }

    static class DropB implements SinkInterceptor {
        @Override
        public boolean invokeFilter(Object value, SinkFunction.Context context) {
            // Returning false drops the record, here every row named b.
            return !"b".equals(((Row) value).getField(1));
        }
    }

    /**
     * Emits the rows after a first checkpoint; while snapshotting the next one (so before it can
     * complete) it checks that they are not visible yet, then waits until they are.
     */
    static class GatedSource implements SourceFunction<Row>, CheckpointedFunction {
        /**
         * Phase: 0 waits for a first snapshot, 1 may emit, 2 rows emitted, 3 next snapshot
         * checked, 4 done.
         */
        static volatile int phase;
        static volatile String failure;
        static Callable<Long> visible;

        @Override
        public void run(SourceContext<Row> ctx) throws Exception {
            // Leaves the loop when the first snapshot sets phase 1, or at once if the test preset
            // it.
            while (phase != 1) {
                Thread.sleep(5);
            }
            synchronized (ctx.getCheckpointLock()) {
                // Emitting all rows and setting phase 2 under the lock means no snapshot can fall
                // between the rows, and the next snapshot sees all of them.
                Arrays.stream(ROWS).forEach(ctx::collect);
                phase = 2;
            }
            // Polls every 20 ms for up to 30 s until table t holds all 3 rows; it also stops if
            // failure was set.
            for (long end = System.currentTimeMillis() + 30000; visible.call() < ROWS.length && failure == null; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) {
                    failure = "rows not committed";
                }
            }
            // Ending run() ends the job, which lets env.execute() return.
            phase = 4;
        }

        @Override
        public void cancel() {
        }

        @Override
        public void snapshotState(FunctionSnapshotContext context) throws Exception {
            if (phase == 0) {
                phase = 1;
            } else if (phase == 2) {
                phase = 3;
                // Gives the sink 300 ms in which rows written too early would show up, before
                // checking that none are visible.
                Thread.sleep(300);
                if (visible.call() != 0) {
                    failure = "rows visible before their checkpoint completed";
                }
            }
        }

        @Override
        public void initializeState(FunctionInitializationContext context) {
        }
    }
}
