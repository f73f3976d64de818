/*
 * Parallel source in which each subtask builds its own splits, opens one reader per split and
 * polls the readers in turn, emitting under the checkpoint lock. Subclasses supply setup, split
 * creation and reader creation. initializeState must run before open, because open seeks each
 * reader to the cursor restored for its split number. Snapshots store each reader's cursor with
 * its split number as bytes in union list state, so after a restore, even at another parallelism,
 * every subtask sees all cursors and picks those of its own splits.
 */
package com.alibaba.ververica.connectors.common.source;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.util.InstantiationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parallel source that reads splits through {@link RecordReader}s, one reader per split of this
 * subtask. Reader positions are checkpointed per split number in union state, so each subtask finds
 * the cursors of its own splits on restore.
 */
public abstract class AbstractParallelSource<T, CURSOR extends Serializable>
        extends RichParallelSourceFunction<T> implements ResultTypeQueryable<T>, CheckpointedFunction {

    /**
     * Pause after a pass in which no reader emitted, so idle readers do not spin the CPU.
     */
    private static final long IDLE_SLEEP_MS = 100L;

    private boolean exitAfterReadFinished;
    private volatile boolean running = true;

    private transient List<Tuple2<Integer, RecordReader<T, CURSOR>>> readers;
    private transient ListState<byte[]> cursorState;
    private transient Map<Integer, CURSOR> restoredCursors;

    public abstract void initOperator(Configuration config) throws IOException;

    public abstract List<String> getPartitionList() throws Exception;

    public abstract InputSplit[] createInputSplitsForCurrentSubTask(
            int numberOfParallelSubTasks, int indexOfThisSubTask) throws IOException;

    public abstract RecordReader<T, CURSOR> createReader(Configuration config) throws IOException;

    /** Has no effect: splits are always made in the subtask by createInputSplitsForCurrentSubTask. */
    protected void setInitInputSplitInMaster(boolean initInputSplitInMaster) {
    }

    /** Ends run() once every reader of the subtask is finished, instead of staying idle. */
    public void enableExitAfterReadFinished() {
        this.exitAfterReadFinished = true;
    }

    @Override
    public void open(OpenContext openContext) throws Exception {
        Configuration config = new Configuration();
        initOperator(config);
        InputSplit[] splits = createInputSplitsForCurrentSubTask(
                getRuntimeContext().getTaskInfo().getNumberOfParallelSubtasks(),
                getRuntimeContext().getTaskInfo().getIndexOfThisSubtask());
        readers = new ArrayList<>();
        for (InputSplit split : splits) {
            RecordReader<T, CURSOR> reader = createReader(config);
            reader.open(split);
            // The split number is the key that joins saved and new cursors; a split with no saved
            // cursor starts at the reader's initial position.
            CURSOR cursor = restoredCursors.get(split.getSplitNumber());
            if (cursor != null) {
                reader.seek(cursor);
            }
            readers.add(Tuple2.of(split.getSplitNumber(), reader));
        }
    }

    @Override
    public void run(SourceContext<T> ctx) throws Exception {
        while (running) {
            boolean emitted = false;
            boolean allFinished = true;
            for (Tuple2<Integer, RecordReader<T, CURSOR>> r : readers) {
                if (r.f1.isFinished()) {
                    continue;
                }
                allFinished = false;
                // Each reader emits at most one record per pass, so readers take turns; next and
                // collect run under the lock so a snapshot never sees a record emitted without the
                // cursor move that goes with it.
                synchronized (ctx.getCheckpointLock()) {
                    if (r.f1.next()) {
                        ctx.collect(r.f1.getMessage());
                        emitted = true;
                    }
                }
            }
            // Without exitAfterReadFinished the loop keeps sleeping after every reader finishes,
            // so the source runs until cancelled; with no readers at all, allFinished stays true.
            if (allFinished && exitAfterReadFinished) {
                return;
            }
            if (!emitted) {
                Thread.sleep(IDLE_SLEEP_MS);
            }
        }
    }

    @Override
    public void cancel() {
        running = false;
    }

    @Override
    public void close() throws Exception {
        if (readers != null) {
            for (Tuple2<Integer, RecordReader<T, CURSOR>> r : readers) {
                r.f1.close();
            }
        }
        super.close();
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // Cleared first so each snapshot holds only the current cursors, one entry per reader of
        // this subtask.
        cursorState.clear();
        for (Tuple2<Integer, RecordReader<T, CURSOR>> r : readers) {
            // Each entry is a Tuple2 of split number and cursor in Java serialization, which is
            // why CURSOR must be Serializable.
            cursorState.add(InstantiationUtil.serializeObject(Tuple2.of(r.f0, r.f1.getProgress())));
        }
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        // Union state hands every subtask the entries of all subtasks on restore, which is needed
        // because open recomputes split ownership from the current parallelism.
        cursorState = context.getOperatorStateStore().getUnionListState(
                new ListStateDescriptor<>("reader-cursors", byte[].class));
        restoredCursors = new HashMap<>();
        if (context.isRestored()) {
            for (byte[] bytes : cursorState.get()) {
                // The concrete source's class loader resolves subclass cursor types; a later entry
                // for the same split number replaces an earlier one.
                Tuple2<Integer, CURSOR> entry =
                        InstantiationUtil.deserializeObject(bytes, getClass().getClassLoader());
                restoredCursors.put(entry.f0, entry.f1);
            }
        }
    }

    /** Same in every subtask's copy, as modAssign keys on it. */
    @Override
    public String toString() {
        return getClass().getName();
    }
}
