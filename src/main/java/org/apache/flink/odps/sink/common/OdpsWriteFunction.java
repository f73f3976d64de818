package org.apache.flink.odps.sink.common;

import com.aliyun.odps.Odps;
import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.TableIdentifier;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.api.common.operators.MailboxExecutor;
import org.apache.flink.api.common.state.CheckpointListener;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.operators.coordination.AcknowledgeCheckpointEvent;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.apache.flink.runtime.operators.coordination.OperatorEventGateway;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.streaming.runtime.tasks.ProcessingTimeService;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

import java.io.IOException;

/**
 * Base of the write functions run by {@link AbstractWriteOperator}: rows in, checkpoints and the
 * events of the write coordinator. The operator wires the runtime in before initializeState.
 */
public abstract class OdpsWriteFunction<I> extends AbstractRichFunction implements CheckpointedFunction, CheckpointListener {

    protected final Configuration config;
    protected final OdpsConf odpsConf;
    protected final TableIdentifier tableIdentifier;
    protected final String partition;
    protected final DataSchema dataSchema;
    protected final WriteOperationType writeOperationType;
    protected final RowType rowType;

    protected transient boolean inputEnded;
    protected transient int taskID;
    protected transient int taskParallel;
    protected transient ProcessingTimeService processingTimeService;
    /** Of the lowest priority, so that yielding also runs the operator events. */
    protected transient MailboxExecutor executor;
    protected transient OperatorEventGateway eventGateway;
    private transient Odps odps;
    /** First checkpoint taken after the end of input (0: none yet); once it completes every row is committed. */
    private transient long endInputCheckpoint;
    private transient boolean committedAll;

    public OdpsWriteFunction(
            Configuration config,
            OdpsConf odpsConf,
            TableIdentifier tableIdentifier,
            String partition,
            DataSchema dataSchema,
            boolean isDynamicPartition,
            OdpsWriteOptions writeOptions,
            PartitionAssigner<I> partitionAssigner,
            WriteOperationType writeOperationType,
            RowType rowType) {
        this.config = config;
        this.odpsConf = odpsConf;
        this.tableIdentifier = tableIdentifier;
        this.partition = partition;
        this.dataSchema = dataSchema;
        this.writeOperationType = writeOperationType;
        this.rowType = rowType;
    }

    /** Wires the subtask's runtime in; called by the operator before initializeState. */
    void setRuntime(int taskID, int taskParallel, ProcessingTimeService processingTimeService,
                    MailboxExecutor executor, OperatorEventGateway eventGateway) {
        this.taskID = taskID;
        this.taskParallel = taskParallel;
        this.processingTimeService = processingTimeService;
        this.executor = executor;
        this.eventGateway = eventGateway;
    }

    public abstract void processElement(I value, ProcessFunction.Context context, Collector<Object> out) throws Exception;

    public abstract void handleOperatorEvent(OperatorEvent event);

    protected abstract void snapshotState(long checkpointId) throws IOException;

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // A finishing task may still be asked for a checkpoint, but no longer gets events; it has nothing left.
        if (committedAll) {
            return;
        }
        if (inputEnded && endInputCheckpoint == 0) {
            endInputCheckpoint = context.getCheckpointId();
        }
        snapshotState(context.getCheckpointId());
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        committedAll |= endInputCheckpoint > 0 && checkpointId >= endInputCheckpoint;
    }

    @Override
    public void notifyCheckpointAborted(long checkpointId) throws Exception {
    }

    public void endInput() throws Exception {
        inputEnded = true;
    }

    protected synchronized Odps getOdps() {
        if (odps == null) {
            odps = OdpsUtils.getOdps(odpsConf);
        }
        return odps;
    }

    /**
     * Reopens the coordinator's gateway to this subtask for the checkpoint: its events are held back
     * until this acknowledgement, and snapshotState waits for them.
     */
    protected void acknowledgeCheckpoint(long checkpointId) {
        eventGateway.sendEventToCoordinator(new AcknowledgeCheckpointEvent(checkpointId));
    }
}
