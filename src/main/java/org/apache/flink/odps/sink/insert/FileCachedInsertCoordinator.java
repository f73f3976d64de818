/*
 * Turns sink-task events into write-session work for one table and runs that work on a fixed set
 * of AsyncExecuteThread instances, each partition staying on one thread. Bootstrap events create a
 * write session per partition. A request is parked in pendingBootstrapRequest while its partition
 * still has to be created or its checkpoint is newer than latestCheckpoint, and a periodic check
 * creates partitions in batches and releases parked requests. Commit events gather writer commit
 * messages per partition and session in currentActiveSessions and queue a commit; in non-group
 * mode this waits until every subtask is accounted for. Checkpoint-success reports from all
 * subtasks advance latestCheckpoint and ack the subtasks, and resets clear the in-flight state
 * back to a checkpoint.
 */
package org.apache.flink.odps.sink.insert;

import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.SessionStatus;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.table.write.TableBatchWriteSession;
import com.aliyun.odps.table.write.WriterCommitMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.FlinkOdpsException;
import org.apache.flink.odps.sink.common.OdpsWriteCoordinator;
import org.apache.flink.odps.sink.common.OdpsWriteOptions;
import org.apache.flink.odps.sink.event.SinkTaskEvent;
import org.apache.flink.odps.sink.event.TaskAckEvent;
import org.apache.flink.odps.sink.table.TableUtils;
import org.apache.flink.odps.sink.utils.ActiveSessionInfo;
import org.apache.flink.odps.sink.utils.AsyncExecuteThread;
import org.apache.flink.odps.sink.utils.AsyncExecuteThread.BootstrapRequest;
import org.apache.flink.odps.sink.utils.AsyncExecuteThread.CommitRequest;
import org.apache.flink.odps.sink.utils.AsyncExecuteThread.ExecuteRequest;
import org.apache.flink.odps.sink.utils.AsyncExecuteThread.SnapshotRequest;
import org.apache.flink.odps.sink.utils.WriterStatus;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.operators.coordination.OperatorCoordinator;
import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinator of table insert, committing write sessions on async execute threads.
 */
public class FileCachedInsertCoordinator extends OdpsWriteCoordinator {
    private static final Logger LOG = LoggerFactory.getLogger(FileCachedInsertCoordinator.class);

    /** Whether sessions are committed per task rather than once all tasks have completed. */
    protected boolean isGroupPartition;
    /**
     * Number of commit threads, read from INSERT_COMMIT_THREAD_NUM; it sizes executeThreads and
     * must be at least one, since addExecuteRequest picks a thread with min() followed by get().
     */
    protected int executeThreadNum;
    /**
     * Partition to the thread it is pinned to; an entry is added on a partition's first request,
     * and neither clearState nor any other method here removes entries.
     */
    protected transient Map<String, AsyncExecuteThread> executeThreadMap;
    /**
     * The commit threads started in initEnv; every execute, snapshot and reset request goes to one
     * of these.
     */
    protected transient AsyncExecuteThread[] executeThreads;
    /**
     * Created only in non-group mode; runs handleBootstrapCheck(1) on a fixed schedule.
     */
    protected transient ScheduledExecutorService bootstrapCheckExecutor;
    /**
     * Created only for partitioned tables in non-group mode; refreshes the partition metadata that
     * partitionExist reads.
     */
    protected transient ScheduledExecutorService partitionCheckExecutor;
    /**
     * Partition to bootstrap requests that cannot run yet, either because the partition has to be
     * created or because their checkpoint has not been reached; empty lists are removed by
     * handleBootstrapCheck.
     */
    protected transient Map<String, List<BootstrapRequest>> pendingBootstrapRequest;
    /**
     * Partition to session id to the commit messages, task ids and row count reported so far for
     * that session.
     */
    protected transient Map<String, Map<String, ActiveSessionInfo>> currentActiveSessions;
    /**
     * Checkpoint id to one reset flag per subtask; an index stays null until subtaskReset is
     * called for it.
     */
    protected transient Map<Long, Boolean[]> taskStatus;
    /**
     * Checkpoint id to the subtasks that reported checkpoint success, seeded with completedTaskIds
     * so subtasks that have ended count as reported.
     */
    protected transient Map<Long, Set<Integer>> taskCheckpointStatus;
    /**
     * Highest checkpoint that all subtasks reported, or the checkpoint last reset to; bootstrap
     * requests with a checkpoint id at or below it may run. Starts at -1.
     */
    protected long latestCheckpoint;
    /**
     * Running totals (commit count, milliseconds, rows) used only for the log lines in
     * notifyCheckpointComplete.
     */
    private final AtomicLong totalCommit = new AtomicLong(0);
    private final AtomicLong totalCommitTimes = new AtomicLong(0);
    private final AtomicLong totalRowCount = new AtomicLong(0);
    /**
     * Checkpoint id to System.nanoTime() taken in checkpointCoordinator, consumed when that
     * checkpoint completes.
     */
    private transient Map<Long, Long> checkpointTimes;
    /**
     * Checkpoint id to rows committed for it; a concurrent map because commit requests add to it
     * from their execute method while the coordinator adds and removes entries.
     */
    private transient Map<Long, AtomicLong> commitRowCount;
    /**
     * Subtasks whose end of input arrived but is not yet covered by a completed checkpoint;
     * notifyCheckpointComplete moves them into completedTaskIds.
     */
    protected transient Set<Integer> pendingCompletedTaskIds;

    /**
     * Stores the group flag and thread count; latestCheckpoint starts at -1, so bootstrap events
     * with a checkpoint id of zero or more are parked until a checkpoint succeeds or a reset sets
     * it.
     */
    public FileCachedInsertCoordinator(
            String operatorName,
            Configuration config,
            OperatorCoordinator.Context context,
            OdpsConf odpsConf,
            TableIdentifier identifier,
            String partition,
            DataSchema dataSchema,
            boolean isDynamicPartition,
            boolean isGroupPartition,
            OdpsWriteOptions writeOptions) {
        super(
                operatorName,
                config,
                context,
                odpsConf,
                identifier,
                partition,
                dataSchema,
                isDynamicPartition,
                writeOptions);
        this.isGroupPartition = isGroupPartition;
        this.executeThreadNum = config.getInteger(OdpsOptions.INSERT_COMMIT_THREAD_NUM);
        latestCheckpoint = -1;
    }

    /**
     * Builds the session settings, starts the commit threads and, in non-group mode, the periodic
     * checks, then creates the bookkeeping maps.
     */
    @Override
    protected void initEnv() {
        settings = TableUtils.getEnvironmentSettings(getOdps(), odpsConf.getTunnelEndpoint(), conf);
        executeThreads = new AsyncExecuteThread[executeThreadNum];
        executeThreadMap = new HashMap<>();
        // Threads are daemons so they do not keep the JVM alive; an uncaught exception is only
        // logged, and that thread stops.
        for (int i = 0; i < executeThreadNum; i++) {
            AsyncExecuteThread t = new AsyncExecuteThread();
            executeThreads[i] = t;
            t.setName("OdpsBucket commit thread #" + (i + 1));
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(
                    (thread, e) ->
                            LOG.error(
                                    "IO Thread '"
                                            + thread.getName()
                                            + "' terminated due to an exception. Shutting down I/O Manager.",
                                    e));
            t.start();
        }
        currentActiveSessions = new HashMap<>();
        pendingBootstrapRequest = new HashMap<>();
        // Only non-group mode uses parked bootstrap requests, so only it needs the schedulers.
        if (!isGroupPartition) {
            bootstrapCheckExecutor = Executors.newSingleThreadScheduledExecutor();
            // First run after 5 s, then every 15 s; the task only posts onto the coordinator
            // executor. A limit of 1 means that a single partition waiting for creation is enough
            // to create it.
            bootstrapCheckExecutor.scheduleAtFixedRate(
                    () ->
                            executor.execute(
                                    () -> handleBootstrapCheck(1), "handle partition create event"),
                    5000,
                    15000,
                    TimeUnit.MILLISECONDS);
            if (isPartitioned) {
                partitionCheckExecutor = Executors.newSingleThreadScheduledExecutor();
                // Reloads partitions right away and then every metaCacheExpireTime minus 30
                // seconds; for example, 300 gives a 270 s period.
                partitionCheckExecutor.scheduleAtFixedRate(
                        () ->
                                executor.execute(
                                        this::handlePartitionCheck,
                                        "handle partition check event"),
                        0,
                        metaCacheExpireTime - 30,
                        TimeUnit.SECONDS);
            }
        }
        taskStatus = new HashMap<>();
        taskCheckpointStatus = new HashMap<>();
        checkpointTimes = new HashMap<>();
        commitRowCount = new ConcurrentHashMap<>();
        pendingCompletedTaskIds = new HashSet<>();
    }

    /**
     * In non-group mode, builds a request that gets or creates a write session for the event's
     * partition and, once done, acks the session id to the subtasks; group mode rejects the event.
     */
    @Override
    protected void handleBootstrapEvent(SinkTaskEvent event) {
        if (!isGroupPartition) {
            // dynamic partition bootstrap
            String partition = event.getPartitionSpec();
            BootstrapRequest bootstrapRequest =
                    new BootstrapRequest() {
                        // Set by execute; inside requestDone the parameter of the same name hides
                        // this field, so the ack uses the id handed to requestDone.
                        private String sessionId = null;
                        private boolean isCreatePartition = false;

                        @Override
                        public void execute() throws IOException {
                            sessionId = initDynamicWriteSession(partition);
                        }

                        @Override
                        public void requestDone(IOException ex, String sessionId) {
                            // A request whose exception message contains "Request has been
                            // cancelled" is dropped without an ack; any other failure fails the
                            // whole job.
                            if (ex != null) {
                                if (ex.getMessage()
                                        .contains("Request has been cancelled")) {
                                    return;
                                }
                                context.failJob(new FlinkOdpsException("Create session error", ex));
                                return;
                            }

                            // Holds whichever thread calls requestDone until the base class marks
                            // all subtasks ready and notifies lock, then sleeps one more second
                            // before acking. An interrupt becomes a FlinkOdpsException.
                            if (!allSubtaskReady) {
                                LOG.info("Waiting for subtask ready");
                                synchronized (lock) {
                                    try {
                                        while (!allSubtaskReady) {
                                            lock.wait();
                                        }
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        throw new FlinkOdpsException(
                                                "Waiting for subtask ready error", e);
                                    }
                                }
                            }

                            // Bootstrap acks skip subtasks whose end of input is confirmed. Those
                            // still pending get them: the commit counts them until confirmed.
                            executor.execute(
                                    () ->
                                            sendAckEventsWithoutCompletedTask(event.getCheckpointID(),
                                                    partition, sessionId, false, false, true,
                                                    false, true),
                                    "Create session response");
                        }

                        @Override
                        public boolean isReUpload() {
                            return false;
                        }

                        @Override
                        public long getCheckpointId() {
                            return event.getCheckpointID();
                        }

                        @Override
                        public String getPartition() {
                            return partition;
                        }

                        @Override
                        public String getSessionId() {
                            return sessionId;
                        }

                        @Override
                        public boolean isCreatePartition() {
                            return isCreatePartition;
                        }

                        @Override
                        public void createPartition(boolean createPartition) {
                            isCreatePartition = createPartition;
                        }
                    };

            // The request is parked if its partition is missing or its checkpoint is newer than
            // latestCheckpoint, and otherwise runs at once. For example, with latestCheckpoint 5
            // and an existing partition, an event for checkpoint 5 runs now, while one for
            // checkpoint 6 waits until checkpoint 6 succeeds.
            boolean pendingRequest = false;
            if (isPartitioned
                    && !OdpsUtils.partitionExist(
                    getTableMetaProvider(),
                    tableIdentifier,
                    partition,
                    false)) {
                bootstrapRequest.createPartition(true);
                pendingRequest = true;
            }

            if (event.getCheckpointID() > latestCheckpoint) {
                pendingRequest = true;
            }

            addBootstrapRequest(partition, bootstrapRequest, pendingRequest);
        } else {
            throw new UnsupportedOperationException(
                    "Unsupported bootstrap event for non group partition");
        }
    }

    /**
     * For each writer status in a successful event, records the commit message under its partition
     * and session, decides whether the session can commit, and queues the commit on the
     * partition's thread. A failed write throws.
     */
    @Override
    protected void handleCommitEvent(SinkTaskEvent event) {
        if (event.isWriteSuccess()) {
            List<WriterStatus> statusList = event.getWriterStatuses();
            for (WriterStatus status : statusList) {
                String partition = status.getPartitionSpec();
                String sessionId = status.getSessionId();
                long checkpointId = event.getCheckpointID();
                ActiveSessionInfo activeSessionInfo = addPendingCommitSession(
                        partition,
                        sessionId,
                        event.getTaskID(),
                        status.getWriterMessage(),
                        status.getTotalRecords());

                boolean commit = false;
                if (!isGroupPartition) {
                    // Subtasks that already ended count as done. For example, with parallelism 4,
                    // completedTaskIds {3} and session tasks {0,1,2}, the union has 4 entries and
                    // the session commits.
                    Set<Integer> allCompleteTask = new HashSet<>(completedTaskIds);
                    allCompleteTask.addAll(activeSessionInfo.getTaskIds());
                    if (allCompleteTask.size() == parallelism) {
                        Map<String, ActiveSessionInfo> currentActiveSession =
                                currentActiveSessions.get(partition);
                        // Removing the session means a later status for the same id starts a fresh
                        // ActiveSessionInfo instead of committing the same messages again.
                        currentActiveSession.remove(sessionId);
                        commit = true;
                    } else {
                        LOG.debug("Wait commit: task Ids {}, session {}", allCompleteTask, sessionId);
                    }
                } else {
                    // Group mode commits each report at once with the messages gathered for that
                    // session so far.
                    commit = true;
                }

                if (commit) {
                    CommitRequest commitRequest =
                            new CommitRequest() {
                                @Override
                                public void execute() throws IOException {
                                    // Rows are counted only if checkpointCoordinator opened an
                                    // entry for this checkpoint id.
                                    if (commitRowCount.containsKey(checkpointId)) {
                                        commitRowCount.get(checkpointId)
                                                .addAndGet(activeSessionInfo.getTotalRowCount());
                                    }
                                    commitWriteSession(
                                            activeSessionInfo.getCommitMessageList(),
                                            partition,
                                            sessionId,
                                            activeSessionInfo.getTotalRowCount());
                                }

                                @Override
                                public String getSessionId() {
                                    return sessionId;
                                }

                                @Override
                                public void requestDone(IOException ex) {
                                    // Cancelled commits are dropped quietly. On other errors,
                                    // group mode sends a failure ack to the reporting subtask, and
                                    // non-group mode bootstraps a new session for the partition.
                                    if (ex != null) {
                                        if (ex.getMessage()
                                                .contains("Request has been cancelled")) {
                                            return;
                                        }
                                        LOG.error("Commit session error", ex);
                                        if (isGroupPartition) {
                                            executor.execute(
                                                    () ->
                                                    sendSingleTaskAckEvents(
                                                            event.getCheckpointID(),
                                                            event.getTaskID(),
                                                            partition, sessionId, false),
                                                    "Commit session response");
                                        } else {
                                            executor.execute(
                                                    () ->
                                                    handleReUploadBootStrap(partition,
                                                            event.getCheckpointID()),
                                                    "Re upload session boot strap");
                                        }
                                    } else {
                                        // On success, group mode acks only the reporting subtask,
                                        // and non-group mode acks every subtask that the session
                                        // is committed.
                                        if (isGroupPartition) {
                                            executor.execute(
                                                    () ->
                                                    sendSingleTaskAckEvents(
                                                            event.getCheckpointID(),
                                                            event.getTaskID(),
                                                            partition, sessionId, true),
                                                    "Commit session response");
                                        } else {
                                            executor.execute(
                                                    () ->
                                                    sendAllTaskAckEvents(event.getCheckpointID(),
                                                            partition, sessionId, true, false,
                                                            false, false),
                                                    "Commit session response");
                                        }
                                    }
                                }

                                @Override
                                public long getCheckpointId() {
                                    return checkpointId;
                                }

                                @Override
                                public String getPartition() {
                                    return partition;
                                }
                            };

                    // The commit goes to the same thread as the partition's bootstrap and earlier
                    // commits.
                    addExecuteRequest(partition, commitRequest);
                }
            }
        } else {
            // A failed write reported by any subtask aborts the coordinator with an exception
            // instead of committing.
            LOG.error("Write task failed! Event: {}", event);
            throw new FlinkOdpsException("Write task failed!");
        }
    }

    /**
     * Records the subtask as pending-complete and acks end of input to that subtask alone; it
     * counts as completed only after the next checkpoint completes.
     */
    @Override
    protected void handleEndInputEvent(SinkTaskEvent event) {
        LOG.info("Handle end input event for task[{}], checkpoint {}", event.getTaskID(),
                 event.getCheckpointID());
        pendingCompletedTaskIds.add(event.getTaskID());

        executor.execute(
                () -> {
                    final TaskAckEvent taskAckEvent =
                            TaskAckEvent.builder()
                                    .checkpointId(event.getCheckpointID())
                                    .endInput(true)
                                    .build();

                    // A subtask without a gateway gets no ack, only a warning.
                    if (gateways[event.getTaskID()] == null) {
                        LOG.warn(
                                "Send event {} failed, Gateway {} is null: ",
                                taskAckEvent,
                                event.getTaskID());
                    } else {
                        gateways[event.getTaskID()]
                                .sendEvent(taskAckEvent)
                                .whenComplete(
                                        (resp, error) -> {
                                            // Send errors that sendToFinishedTasks accepts are
                                            // ignored; any other error is rethrown from the
                                            // callback.
                                            if (!sendToFinishedTasks(error)) {
                                                throw new FlinkOdpsException("Error while waiting for "
                                                                         + "the commit ack events"
                                                                         + " to finish sending",
                                                        error);
                                            }
                                        });
                    }
                },
                "EndInputEvent response");
    }

    /**
     * Counts a subtask's checkpoint success. Once every subtask is counted, it queues a snapshot
     * marker on each thread, advances latestCheckpoint and acks all subtasks. For example, with
     * parallelism 3 and completedTaskIds {2}, a report from 0 gives {0,2} and waits, then a report
     * from 1 gives {0,1,2} and fires. Repeated reports from one subtask are counted once.
     */
    private void triggerCheckpointSuccess(long checkpointId, int taskId) {
        Set<Integer> taskIds =
                taskCheckpointStatus.computeIfAbsent(
                        checkpointId, key -> new HashSet<>(completedTaskIds));
        taskIds.add(taskId);

        if (taskIds.size() == parallelism) {
            // The marker does no work; it only carries the checkpoint id into each thread's queue.
            for (AsyncExecuteThread thread : executeThreads) {
                SnapshotRequest snapshotRequest =
                        new SnapshotRequest() {
                            @Override
                            public boolean isStarted() {
                                return false;
                            }

                            @Override
                            public void execute() throws IOException {
                            }

                            @Override
                            public void requestDone(IOException ioex) {
                            }

                            @Override
                            public long getCheckpointId() {
                                return checkpointId;
                            }
                        };
                thread.addRequest(snapshotRequest);
            }
            // Set before the next bootstrap check, so that check releases parked requests for this
            // checkpoint and older ones.
            latestCheckpoint = checkpointId;
            executor.execute(
                    () ->
                    sendAllTaskAckEvents(checkpointId, null, null, false, false, false, true),
                    "Checkpoint response");

            LOG.info("Set latestCheckpoint {}", checkpointId);
        } else {
            LOG.info("Wait checkpoint complete event : task Ids {}, checkpoint {}", taskIds,
                     checkpointId);
        }
    }

    /**
     * Events that report a failed checkpoint are ignored here.
     */
    @Override
    protected void handleCheckpointSuccessEvent(SinkTaskEvent event) throws IOException {
        if (event.isCheckpointSuccess()) {
            triggerCheckpointSuccess(event.getCheckpointID(), event.getTaskID());
        }
    }

    /**
     * Starts a new write session for a partition after a commit failed in non-group mode and acks
     * its id to the subtasks that have not completed. Unlike a bootstrap event, it is parked only
     * when the partition is missing, whatever its checkpoint.
     */
    protected void handleReUploadBootStrap(String partition, long checkpointId) {
        BootstrapRequest bootstrapRequest =
                new BootstrapRequest() {
                    private String sessionId = null;
                    private boolean isCreatePartition = false;

                    @Override
                    public void execute() throws IOException {
                        sessionId = initDynamicWriteSession(partition);
                    }

                    @Override
                    public void requestDone(IOException ex, String sessionId) {
                        if (ex != null) {
                            if (ex.getMessage()
                                    .contains("Request has been cancelled")) {
                                return;
                            }
                            context.failJob(new FlinkOdpsException("ReUpload create session error", ex));
                            return;
                        }
                        executor.execute(
                                () ->
                                        sendAckEventsWithoutCompletedTask(checkpointId, partition,
                                                sessionId, false, false, false,
                                                false, true),
                                "Create session response");
                    }

                    // True marks this request as a re-upload bootstrap, unlike the one built in
                    // handleBootstrapEvent.
                    @Override
                    public boolean isReUpload() {
                        return true;
                    }

                    @Override
                    public long getCheckpointId() {
                        return checkpointId;
                    }

                    @Override
                    public String getPartition() {
                        return partition;
                    }

                    @Override
                    public String getSessionId() {
                        return sessionId;
                    }

                    @Override
                    public boolean isCreatePartition() {
                        return isCreatePartition;
                    }

                    @Override
                    public void createPartition(boolean createPartition) {
                        isCreatePartition = createPartition;
                    }
                };

        addBootstrapRequest(partition,
                            bootstrapRequest,
                            isPartitioned && !OdpsUtils.partitionExist(
                                    getTableMetaProvider(),
                                    tableIdentifier,
                                    partition, true));
    }

    /**
     * After the base class handles completion, promotes pending end-of-input subtasks, drops
     * per-checkpoint tracking and, if the checkpoint was timed, logs totals. For example, three
     * commits taking 1500 ms in all log an average of 500.
     */
    @Override
    public void notifyCheckpointComplete(long checkpointId) {
        super.notifyCheckpointComplete(checkpointId);
        // Subtasks whose end of input came before this checkpoint are now final and are skipped by
        // later acks and counted by later commits.
        completedTaskIds.addAll(pendingCompletedTaskIds);
        pendingCompletedTaskIds.clear();
        taskStatus.remove(checkpointId);
        taskCheckpointStatus.remove(checkpointId);
        if (checkpointTimes.containsKey(checkpointId)) {
            totalCommit.incrementAndGet();
            long timesTaken =
                    TimeUnit.NANOSECONDS.toMillis(
                            System.nanoTime() - checkpointTimes.remove(checkpointId));
            totalCommitTimes.addAndGet(timesTaken);
            // The row counter exists here because checkpointCoordinator creates it together with
            // the time entry checked above.
            totalRowCount.addAndGet(commitRowCount.get(checkpointId).get());
            LOG.info(
                    "Commit times: {}, time taken ms avg: {}, total row count: {}",
                    totalCommit.get(),
                    ((double) totalCommitTimes.get() / totalCommit.get()),
                    totalRowCount.get());
            LOG.info(
                    "Checkpoint: {}, time taken ms avg: {}, row count: {}",
                    checkpointId,
                    timesTaken,
                    commitRowCount.remove(checkpointId).get());
        }
    }

    /**
     * Marks subtask i as reset for the checkpoint and clears coordinator state once every subtask
     * has reset. For example, with parallelism 2, resetting 0 gives [true, null] and resetting 1
     * gives [true, true], which clears.
     */
    @Override
    public void subtaskReset(int i, long checkpointId) {
        super.subtaskReset(i, checkpointId);
        Boolean[] resetStatus =
                taskStatus.computeIfAbsent(checkpointId, key -> new Boolean[parallelism]);
        resetStatus[i] = true;

        if (Arrays.stream(resetStatus).allMatch(reset -> reset != null && reset.equals(true))) {
            clearState(checkpointId);
        }
    }

    /**
     * Clears state right away, because the saved coordinator data carries nothing to restore.
     */
    @Override
    public void resetToCheckpoint(long checkpointId, byte[] checkpointData) {
        super.resetToCheckpoint(checkpointId, checkpointData);
        clearState(checkpointId);
    }

    /**
     * Starts the timer and the row counter for the checkpoint, then completes the snapshot on the
     * executor with an empty byte array; no coordinator state is stored.
     */
    @Override
    public void checkpointCoordinator(long checkpointId, CompletableFuture<byte[]> result)
            throws Exception {
        checkpointTimes.put(checkpointId, System.nanoTime());
        commitRowCount.put(checkpointId, new AtomicLong(0));
        executor.execute(
                () -> {
                    try {
                        result.complete(new byte[0]);
                    } catch (Throwable throwable) {
                        // Fatal errors and out-of-memory errors are rethrown; any other throwable
                        // fails the checkpoint future.
                        ExceptionUtils.rethrowIfFatalErrorOrOOM(throwable);
                        result.completeExceptionally(
                                new CompletionException(
                                        String.format(
                                                "Failed to checkpoint Session %s for source %s",
                                                checkpointId, this.getClass().getSimpleName()),
                                        throwable));
                    }
                },
                "taking checkpoint %d",
                checkpointId);
    }

    /**
     * Shuts down every commit thread through IOUtils.closeAll, then stops the schedulers and
     * closes the base class.
     */
    @Override
    public void close() throws Exception {
        List<AutoCloseable> closeables = new ArrayList<>(executeThreadNum);
        for (AsyncExecuteThread thread : executeThreads) {
            closeables.add(
                    () -> {
                        try {
                            thread.shutdown();
                        } catch (Throwable t) {
                            throw new IOException(
                                    "Error while shutting down IO Manager writer thread.", t);
                        }
                    });
        }
        IOUtils.closeAll(closeables);
        if (partitionCheckExecutor != null) {
            partitionCheckExecutor.shutdown();
        }
        if (bootstrapCheckExecutor != null) {
            bootstrapCheckExecutor.shutdown();
        }
        super.close();
    }

    /**
     * First creates, in one call, all partitions that have a request flagged for creation, but
     * only if at least limit partitions are waiting. It then sends every parked request whose
     * checkpoint is reached and whose partition exists to its thread. For example, with 10
     * partitions waiting, a call with limit 64 creates none, and the periodic call with limit 1
     * creates all 10.
     */
    protected void handleBootstrapCheck(int limit) {
        List<String> submitPartitions = new ArrayList<>();
        pendingBootstrapRequest.forEach(
                (part, partitionRequests) -> {
                    if (partitionRequests.stream().anyMatch(BootstrapRequest::isCreatePartition)) {
                        submitPartitions.add(part);
                    }
                });

        if (submitPartitions.size() >= limit) {
            // Flags are cleared only after this call returns, so if it throws, the partitions stay
            // queued for creation.
            OdpsUtils.createPartitions(
                    getOdps(), tableIdentifier, submitPartitions.toArray(new String[0]));
            submitPartitions.forEach(
                    part ->
                            pendingBootstrapRequest
                                    .get(part)
                                    .forEach(request -> request.createPartition(false)));
        }

        // Explicit iterators allow requests and emptied partition entries to be removed while the
        // map is walked.
        Iterator<Entry<String, List<BootstrapRequest>>> iterator =
                pendingBootstrapRequest.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, List<BootstrapRequest>> entry = iterator.next();
            List<BootstrapRequest> requests = entry.getValue();
            Iterator<BootstrapRequest> requestIterator = requests.iterator();
            while (requestIterator.hasNext()) {
                BootstrapRequest req = requestIterator.next();
                // A request still waiting for its checkpoint stays parked even after its partition
                // has been created.
                if (req.getCheckpointId() <= latestCheckpoint
                        && !req.isCreatePartition()) {
                    addExecuteRequest(req.getPartition(), req);
                    requestIterator.remove();
                }
            }

            if (requests.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Reloads the table's partition list into the meta provider that partitionExist is given
     * elsewhere in this class.
     */
    protected void handlePartitionCheck() {
        getTableMetaProvider()
                .loadPartitions(
                        tableIdentifier.getProject(),
                        tableIdentifier.getSchema(),
                        tableIdentifier.getTable());
    }

    /**
     * Parks the request and runs a check with limit 64, so partitions are created at once only
     * when many are waiting; parked requests that are ready are still released. Requests that need
     * no waiting go straight to a thread.
     */
    protected void addBootstrapRequest(
            String partition, BootstrapRequest bootstrapRequest, boolean pendingRequest) {
        if (pendingRequest) {
            if (pendingBootstrapRequest.containsKey(partition)) {
                pendingBootstrapRequest.get(partition).add(bootstrapRequest);
            } else {
                List<BootstrapRequest> requests = new LinkedList<>();
                requests.add(bootstrapRequest);
                pendingBootstrapRequest.put(partition, requests);
            }
            handleBootstrapCheck(64);
        } else {
            addExecuteRequest(partition, bootstrapRequest);
        }
    }

    protected void addExecuteRequest(String partition, ExecuteRequest request) {
        // a partition stays on one thread; new partitions go to the least loaded thread
        AsyncExecuteThread executeThread;
        if (executeThreadMap.containsKey(partition)) {
            executeThread = executeThreadMap.get(partition);
        } else {
            // On a tie, Stream.min keeps the earlier thread; for example, queue sizes [3, 1, 1]
            // choose the second thread.
            executeThread =
                    Arrays.stream(executeThreads)
                            .min(Comparator.comparingInt(AsyncExecuteThread::queueSize))
                            .get();
            executeThreadMap.put(partition, executeThread);
        }
        executeThread.addRequest(request);
    }

    /**
     * Loads the session by id and commits the given messages, doing nothing if the session is
     * already COMMITTED, so a repeated commit of that session makes no second commit. Any failure
     * inside is wrapped in an IOException for the request's requestDone.
     */
    protected void commitWriteSession(
            List<WriterCommitMessage> commitMessages, String partition, String sessionId, long rowCount)
            throws IOException {
        TableBatchWriteSession session =
                OdpsUtils.getWriteSession(tableIdentifier, partition, sessionId, settings);
        try {
            if (session.getStatus().equals(SessionStatus.COMMITTED)) {
                LOG.info("Session has committed {}, partition {}", sessionId, partition);
                return;
            }
            LOG.info(
                    "Start to commit session {}, partition {}, row count {}",
                    session.getId(),
                    partition,
                    rowCount);
            long startTime = System.nanoTime();
            session.commit(commitMessages.toArray(new WriterCommitMessage[0]));
            LOG.info(
                    "Commit session {}, time taken ms: {}",
                    sessionId,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * A null session id asks for a session for the partition to be got or created; only its id is
     * returned.
     */
    protected String initDynamicWriteSession(String partitionSpec) throws IOException {
        TableBatchWriteSession batchWriteSession =
                OdpsUtils.getOrCreateWriteSession(
                        tableIdentifier,
                        partitionSpec,
                        null,
                        settings);
        return batchWriteSession.getId();
    }

    /**
     * Creates the partition and session entries on first use, then adds this subtask's commit
     * message, task id and row count to the shared session info.
     */
    private ActiveSessionInfo addPendingCommitSession(
            String partition,
            String sessionId,
            int taskId,
            WriterCommitMessage commitMessage,
            long rowCount) {
        Map<String, ActiveSessionInfo> partitionCreatedSession =
                currentActiveSessions.computeIfAbsent(partition, key -> new HashMap<>());
        ActiveSessionInfo sessionInfo =
                partitionCreatedSession.computeIfAbsent(
                        sessionId, key -> new ActiveSessionInfo());
        sessionInfo.addCommitMessage(commitMessage);
        sessionInfo.addCompleteTask(taskId);
        sessionInfo.addRowCount(rowCount);
        return sessionInfo;
    }

    /**
     * Once started, clears all in-flight maps and resets each thread to the checkpoint on the
     * coordinator executor, then sets latestCheckpoint. Before start, it only sets
     * latestCheckpoint. completedTaskIds, executeThreadMap and the timing maps are kept.
     */
    private void clearState(long checkpointId) {
        if (started) {
            executor.execute(
                    () -> {
                        pendingCompletedTaskIds.clear();
                        currentActiveSessions.clear();
                        pendingBootstrapRequest.clear();
                        taskStatus.clear();
                        taskCheckpointStatus.clear();

                        for (AsyncExecuteThread thread : executeThreads) {
                            thread.reset(checkpointId);
                        }

                        latestCheckpoint = checkpointId;
                    },
                    "Reset to checkpoint " + checkpointId);
        } else {
            latestCheckpoint = checkpointId;
        }
    }

    /**
     * The base class's per-task session hooks are not used on this path; each of the three throws.
     */
    @Override
    protected void initStaticWriteSession(int taskId) throws IOException {
        throw new UnsupportedOperationException("Unsupported init static write session");
    }

    @Override
    protected void initDynamicWriteSession(int taskId, String partitionSpec) throws IOException {
        throw new UnsupportedOperationException("Unsupported init dynamic write session");
    }

    @Override
    protected boolean commitWriteSession() throws IOException {
        throw new UnsupportedOperationException("Unsupported commit write session");
    }

    /**
     * Sends ack events to the subtasks that have not completed, also skipping the pending
     * completed ones unless withPendingTask is set.
     */
    protected void sendAckEventsWithoutCompletedTask(
            long checkpointId,
            String partition,
            String sessionId,
            boolean committed,
            boolean endInput,
            boolean bootstrap,
            boolean checkpoint,
            boolean withPendingTask) {
        // One event carries every flag and is shared by all target subtasks.
        final TaskAckEvent taskAckEvent =
                TaskAckEvent.builder()
                        .checkpointId(checkpointId)
                        .bootstrap(bootstrap)
                        .committed(committed)
                        .endInput(endInput)
                        .partition(partition)
                        .checkpoint(checkpoint)
                        .sessionId(sessionId)
                        .build();

        // Completed subtasks are always skipped, and pending-complete ones are skipped unless
        // withPendingTask is set. For example, with parallelism 4, completed {0} and pending {1},
        // the targets are 1, 2, 3 with the flag and 2, 3 without it.
        IntStream targetTasks;
        if (withPendingTask) {
            targetTasks = IntStream.range(0, parallelism)
                    .filter(i -> !completedTaskIds.contains(i));
        } else {
            targetTasks = IntStream.range(0, parallelism)
                    .filter(i -> !completedTaskIds.contains(i)
                                 && !pendingCompletedTaskIds.contains(i));
        }

        // Subtasks without a gateway are left out; with no target, allOf completes at once, with
        // no error.
        CompletableFuture<?>[] futures =
                targetTasks.mapToObj(i -> gateways[i])
                        .filter(Objects::nonNull)
                        .map(gw -> gw.sendEvent(taskAckEvent))
                        .toArray(CompletableFuture<?>[]::new);
        CompletableFuture.allOf(futures)
                .whenComplete(
                        (resp, error) -> {
                            // Errors that sendToFinishedTasks accepts are ignored; any other send
                            // error is rethrown from the callback.
                            if (!sendToFinishedTasks(error)) {
                                throw new FlinkOdpsException(
                                        "Error while waiting for the commit ack events to finish "
                                        + "sending",
                                        error);
                            }
                        });
    }
}
