/*
 * Thin stream operator that forwards every lifecycle step to an OdpsWriteFunction: state setup,
 * each element, snapshots, checkpoint completion or abort, end of input, coordinator events and
 * close. It emits nothing itself. The event gateway and event executor are injected from outside
 * and must be set before state initialization, because that is when they are passed to the
 * function.
 */
package org.apache.flink.odps.sink.common;

import org.apache.flink.api.common.operators.MailboxExecutor;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.apache.flink.runtime.operators.coordination.OperatorEventGateway;
import org.apache.flink.runtime.operators.coordination.OperatorEventHandler;
import org.apache.flink.runtime.state.StateInitializationContext;
import org.apache.flink.runtime.state.StateSnapshotContext;
import org.apache.flink.streaming.api.operators.AbstractStreamOperator;
import org.apache.flink.streaming.api.operators.BoundedOneInput;
import org.apache.flink.streaming.api.operators.OneInputStreamOperator;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;

/** Stream operator that hands rows, checkpoints and coordinator events to its write function. */
public abstract class AbstractWriteOperator<I> extends AbstractStreamOperator<Object>
        implements OneInputStreamOperator<I, Object>, BoundedOneInput, OperatorEventHandler {

    protected final OdpsWriteFunction<I> function;
    private transient OperatorEventGateway eventGateway;
    private transient MailboxExecutor eventExecutor;

    public AbstractWriteOperator(OdpsWriteFunction<I> function) {
        this.function = function;
    }

    public void setOperatorEventGateway(OperatorEventGateway eventGateway) {
        this.eventGateway = eventGateway;
    }

    /** The executor the function yields to while it waits; it must see the operator event mails. */
    public void setEventExecutor(MailboxExecutor eventExecutor) {
        this.eventExecutor = eventExecutor;
    }

    @Override
    public void initializeState(StateInitializationContext context) throws Exception {
        super.initializeState(context);
        function.setRuntimeContext(getRuntimeContext());
        // The subtask index, parallelism and services go to the function before its own
        // initializeState, so restoring state can already use them.
        function.setRuntime(
                getRuntimeContext().getTaskInfo().getIndexOfThisSubtask(),
                getRuntimeContext().getTaskInfo().getNumberOfParallelSubtasks(),
                getProcessingTimeService(),
                eventExecutor,
                eventGateway);
        function.initializeState(context);
    }

    @Override
    public void processElement(StreamRecord<I> element) throws Exception {
        // Only the value is forwarded; the two other arguments are passed as null.
        function.processElement(element.getValue(), null, null);
    }

    @Override
    public void snapshotState(StateSnapshotContext context) throws Exception {
        // Base class state is handled first, then the function's.
        super.snapshotState(context);
        function.snapshotState(context);
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        super.notifyCheckpointComplete(checkpointId);
        // Checkpoint completion and abort reach the function only after the base class has been
        // notified.
        function.notifyCheckpointComplete(checkpointId);
    }

    @Override
    public void notifyCheckpointAborted(long checkpointId) throws Exception {
        super.notifyCheckpointAborted(checkpointId);
        function.notifyCheckpointAborted(checkpointId);
    }

    @Override
    public void endInput() throws Exception {
        function.endInput();
    }

    @Override
    public void handleOperatorEvent(OperatorEvent event) {
        // Flink delivers operator events on the task's mailbox thread, the same thread the
        // function runs on.
        function.handleOperatorEvent(event);
    }

    @Override
    public void close() throws Exception {
        // The base operator closes before the function.
        super.close();
        function.close();
    }
}
