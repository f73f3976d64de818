/*
 * Shared base of the write coordinators. Subtask events arrive on the coordinator thread and are
 * queued onto a one-thread executor, so subclass handlers for bootstrap, end input, checkpoint
 * success and commit never run concurrently. A handler that throws fails the job through the
 * executor's hook. Gateways are tracked per subtask as attempts become ready or fail, and
 * allSubtaskReady is raised under lock once every slot holds one. Acks go back through those
 * gateways asynchronously, and a failed send fails the job unless the subtask had already stopped
 * running.
 */
package org.apache.flink.odps.sink.common;

import com.aliyun.odps.Odps;
import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.environment.EnvironmentSettings;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.event.SinkTaskEvent;
import org.apache.flink.odps.sink.event.TaskAckEvent;
import org.apache.flink.odps.sink.utils.NonThrownExecutor;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsMetaDataProvider;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.operators.coordination.OperatorCoordinator;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.apache.flink.runtime.operators.coordination.TaskNotRunningException;
import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the write coordinators: keeps the subtask gateways and runs the subtasks' events on a
 * single thread, in the order bootstrap, end input, checkpoint success, commit. A failing handler
 * fails the job.
 */
public abstract class OdpsWriteCoordinator implements OperatorCoordinator {
    private static final Logger LOG = LoggerFactory.getLogger(OdpsWriteCoordinator.class);

    protected final Configuration conf;
    protected final Context context;
    protected final OdpsConf odpsConf;
    protected final TableIdentifier tableIdentifier;
    protected final String partition;
    protected final DataSchema dataSchema;
    protected final int parallelism;
    protected final SubtaskGateway[] gateways;
    /** Subtasks whose end of input a completed checkpoint confirmed. */
    protected final Set<Integer> completedTaskIds = ConcurrentHashMap.newKeySet();
    /**
     * Monitor for allSubtaskReady; threads waiting on it are woken once every subtask has a
     * gateway.
     */
    protected final Object lock = new Object();
    protected volatile boolean allSubtaskReady;
    protected volatile boolean started;
    protected boolean isPartitioned;
    /** Seconds the table's partition list is cached (the meta provider's expiry). */
    protected long metaCacheExpireTime = OdpsMetaDataProvider.EXPIRE_MS / 1000;
    protected EnvironmentSettings settings;
    protected NonThrownExecutor executor;
    private Odps odps;
    private OdpsMetaDataProvider metaProvider;

    public OdpsWriteCoordinator(
            String operatorName,
            Configuration config,
            Context context,
            OdpsConf odpsConf,
            TableIdentifier identifier,
            String partition,
            DataSchema dataSchema,
            boolean isDynamicPartition,
            OdpsWriteOptions writeOptions) {
        this.conf = config;
        this.context = context;
        this.odpsConf = odpsConf;
        this.tableIdentifier = identifier;
        this.partition = partition;
        this.dataSchema = dataSchema;
        // The gateway array is sized once from the parallelism at creation and indexed by subtask.
        this.parallelism = context.currentParallelism();
        this.gateways = new SubtaskGateway[parallelism];
    }

    @Override
    public void start() throws Exception {
        started = true;
        // One thread keeps handlers in arrival order; any throwable they raise fails the whole
        // job.
        executor = NonThrownExecutor.builder(LOG)
                .threadNum(1)
                .waitForTasksFinish(false)
                .exceptionHook(t -> context.failJob(t))
                .build();
        isPartitioned = !dataSchema.getPartitionKeys().isEmpty();
        initEnv();
    }

    @Override
    public void close() throws Exception {
        if (executor != null) {
            executor.close();
        }
    }

    @Override
    public void handleEventFromOperator(int subtask, int attemptNumber, OperatorEvent event) {
        // An event that is not a SinkTaskEvent throws IllegalArgumentException here, on the
        // calling thread, before anything is queued.
        Preconditions.checkArgument(event instanceof SinkTaskEvent, "The coordinator can only handle SinkTaskEvent");
        SinkTaskEvent e = (SinkTaskEvent) event;
        executor.execute(() -> {
            // Flags are tested in this order and only the first match runs. An event marked both
            // bootstrap and end input is handled as bootstrap, and one with none of the three
            // flags goes to the commit handler.
            if (e.isBootstrap()) {
                handleBootstrapEvent(e);
            } else if (e.isEndInput()) {
                handleEndInputEvent(e);
            } else if (e.isCheckpointSuccess()) {
                handleCheckpointSuccessEvent(e);
            } else {
                handleCommitEvent(e);
            }
        }, "handle event %s", e);
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) {
    }

    @Override
    public void resetToCheckpoint(long checkpointId, byte[] checkpointData) {
        // After a restore, the set of confirmed end-of-input subtasks starts empty.
        completedTaskIds.clear();
    }

    @Override
    public void subtaskReset(int subtask, long checkpointId) {
    }

    @Override
    public void executionAttemptFailed(int subtask, int attemptNumber, Throwable reason) {
        // The slot stays empty until a new attempt is ready; sends to it meanwhile are logged and
        // skipped.
        gateways[subtask] = null;
    }

    @Override
    public void executionAttemptReady(int subtask, int attemptNumber, SubtaskGateway gateway) {
        gateways[subtask] = gateway;
        // Readiness counts only once every slot is filled. With parallelism 3 and subtasks 0 and 2
        // ready, nothing happens until subtask 1 arrives, which then sets the flag and wakes
        // threads waiting on lock.
        if (Arrays.stream(gateways).allMatch(Objects::nonNull)) {
            synchronized (lock) {
                allSubtaskReady = true;
                lock.notifyAll();
            }
        }
    }

    /** Called from start(), once the executor and isPartitioned are set. */
    protected abstract void initEnv();

    protected abstract void handleBootstrapEvent(SinkTaskEvent event);

    protected abstract void handleCommitEvent(SinkTaskEvent event);

    protected abstract void handleEndInputEvent(SinkTaskEvent event);

    protected abstract void handleCheckpointSuccessEvent(SinkTaskEvent event) throws IOException;

    protected abstract void initStaticWriteSession(int taskId) throws IOException;

    protected abstract void initDynamicWriteSession(int taskId, String partitionSpec) throws IOException;

    protected abstract boolean commitWriteSession() throws IOException;

    /**
     * The client and meta provider are each created lazily and then shared; the methods are
     * synchronized so concurrent first calls build only one.
     */
    protected synchronized Odps getOdps() {
        if (odps == null) {
            odps = OdpsUtils.getOdps(odpsConf);
        }
        return odps;
    }

    protected synchronized OdpsMetaDataProvider getTableMetaProvider() {
        if (metaProvider == null) {
            metaProvider = new OdpsMetaDataProvider(getOdps());
        }
        return metaProvider;
    }

    /** Whether a send went well or failed only because the subtask had already finished. */
    protected boolean sendToFinishedTasks(Throwable error) {
        // The whole cause chain is searched, so a TaskNotRunningException wrapped in other
        // exceptions also counts.
        return error == null || ExceptionUtils.findThrowable(error, TaskNotRunningException.class).isPresent();
    }

    protected void sendSingleTaskAckEvents(
            long checkpointId, int taskId, String partition, String sessionId, boolean committed) {
        // Only checkpoint, partition, session and commit state are set on this single ack; the
        // other flags are left at the builder's defaults.
        send(gateways[taskId], TaskAckEvent.builder().checkpointId(checkpointId).partition(partition)
                .sessionId(sessionId).committed(committed).build());
    }

    /** Sends to every subtask with a gateway, finished ones included (they may still wait in a checkpoint). */
    protected void sendAllTaskAckEvents(long checkpointId, String partition, String sessionId,
                                        boolean committed, boolean endInput, boolean bootstrap, boolean checkpoint) {
        TaskAckEvent event = TaskAckEvent.builder().checkpointId(checkpointId).partition(partition)
                .sessionId(sessionId).committed(committed).endInput(endInput).bootstrap(bootstrap)
                .checkpoint(checkpoint).build();
        // One built event object is sent to every gateway.
        for (SubtaskGateway gateway : gateways) {
            send(gateway, event);
        }
    }

    private void send(SubtaskGateway gateway, TaskAckEvent event) {
        if (gateway == null) {
            LOG.warn("No gateway to send {}", event);
            return;
        }
        // Sending does not block; the outcome is checked in the completion callback, which fails
        // the job for any error other than a stopped subtask.
        gateway.sendEvent(event).whenComplete((ack, error) -> {
            if (!sendToFinishedTasks(error)) {
                context.failJob(new IOException("Failed to send " + event, error));
            }
        });
    }
}
