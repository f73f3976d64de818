/*
 * Caches incoming rows in per-partition buckets and drives their commit through an operator
 * coordinator. initializeState restores the end-input flag and the last acknowledged checkpoint
 * id, then builds a Buckets instance from a rolling policy, a partition-based assigner and a
 * writer backed by a dedicated buffer pool. Listeners installed on the buckets react to each step.
 * In group-partition mode they batch partition creation onto a single-thread executor; otherwise
 * they ask the coordinator for a write session for each new partition. Each committed file is
 * reported to the coordinator as a commit event. On snapshot the task flushes the buckets, reports
 * end of input and checkpoint success, and yields on executor until handleOperatorEvent has
 * recorded the coordinator's TaskAckEvents and every bucket is committed.
 */
package org.apache.flink.odps.sink.insert;

import com.aliyun.odps.table.DataSchema;
import com.aliyun.odps.table.TableIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.api.common.typeutils.base.BooleanSerializer;
import org.apache.flink.api.common.typeutils.base.LongSerializer;
import org.apache.flink.api.common.typeutils.base.array.BytePrimitiveArraySerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.FlinkOdpsException;
import org.apache.flink.odps.sink.cache.Bucket;
import org.apache.flink.odps.sink.cache.BucketLifeCycleListener;
import org.apache.flink.odps.sink.cache.Buckets;
import org.apache.flink.odps.sink.cache.PartitionBucketAssigner;
import org.apache.flink.odps.sink.cache.PartitionBucketRollingPolicy;
import org.apache.flink.odps.sink.cache.PartitionBucketWriter;
import org.apache.flink.odps.sink.cache.PartitionBucketsBuilder;
import org.apache.flink.odps.sink.cache.WriterThread;
import org.apache.flink.odps.sink.common.OdpsWriteFunction;
import org.apache.flink.odps.sink.common.OdpsWriteOptions;
import org.apache.flink.odps.sink.common.WriteOperationType;
import org.apache.flink.odps.sink.event.SinkTaskEvent;
import org.apache.flink.odps.sink.event.TaskAckEvent;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.sink.partition.PartitionComputer;
import org.apache.flink.odps.sink.utils.MemoryUtils;
import org.apache.flink.odps.sink.utils.NonThrownExecutor;
import org.apache.flink.odps.sink.utils.WriterStatus;
import org.apache.flink.odps.sink.writer.PartitionCommitInfo;
import org.apache.flink.odps.sink.writer.PartitionWriterInfo;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.io.network.buffer.BufferPool;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.JavaSerializer;
import org.apache.flink.runtime.state.StreamStateHandle;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transient fields are not serialized with the function and are rebuilt in initializeState;
 * isGroupPartition is final and set by the constructor.
 */
public class FileCachedInsertFunction extends OdpsWriteFunction<RowData> {

    private static final Logger LOG = LoggerFactory.getLogger(FileCachedInsertFunction.class);

    /**
     * Row cache keyed by the String partition id that PartitionBucketAssigner computes; flush,
     * bootstrap, commit and re-upload all go through it.
     */
    protected transient Buckets<RowData, String> buckets;
    /**
     * Built with one thread and waitForTasksFinish(false); it runs the batched createPartitions
     * calls away from the thread that handles rows.
     */
    protected transient NonThrownExecutor partitionCreateExecutor;
    protected transient TypeSerializer<RowData> inputSerializer;
    protected transient BufferPool bufferPool;
    /**
     * True means this task creates partitions itself in batches and buckets bootstrap without a
     * session; false means every new bucket waits for a session acknowledged by the coordinator.
     */
    protected final boolean isGroupPartition;

    /**
     * Checkpoint id most recently acknowledged by the coordinator; sent on bootstrap requests and
     * compared against bootstrap acks so stale ones are dropped.
     */
    protected transient long lastCommittingCheckpointId;
    protected transient Map<Long, StreamStateHandle> stateHandleMap;

    private ListState<byte[]> bucketStates;
    private static final ListStateDescriptor<byte[]> BUCKET_STATE_DESC =
            new ListStateDescriptor<>("bucket-states", BytePrimitiveArraySerializer.INSTANCE);

    /**
     * Holds lastCommittingCheckpointId; cleared and refilled with one element after each fully
     * committed checkpoint and read back on restore.
     */
    private ListState<Long> lastCommittingCheckpointState;
    private static final ListStateDescriptor<Long> LAST_COMMITTING_CKP_DESC =
            new ListStateDescriptor<>("last-ckp-counter", LongSerializer.INSTANCE);

    private ListState<StreamStateHandle> commitStates;
    private static final ListStateDescriptor<StreamStateHandle> COMMIT_STATE_DESC =
            new ListStateDescriptor<>("commit-states", new JavaSerializer<>());

    /**
     * Persists inputEnded so that a restored task keeps dropping rows when input had already ended
     * before the checkpoint.
     */
    private ListState<Boolean> endInputState;
    private static final ListStateDescriptor<Boolean> END_INPUT_STATE_DESC =
            new ListStateDescriptor<>("end-input-state_desc", BooleanSerializer.INSTANCE);
    /**
     * Set by the coordinator's end-input ack and polled by checkForEndInput;
     * notifyCheckpointAborted clears it so the next snapshot waits for a fresh ack.
     */
    protected transient volatile boolean sendInputEnded;

    public FileCachedInsertFunction(
            Configuration config,
            OdpsConf odpsConf,
            TableIdentifier tableIdentifier,
            String partition,
            DataSchema dataSchema,
            boolean isDynamicPartition,
            boolean isGroupPartition,
            OdpsWriteOptions writeOptions,
            PartitionAssigner<RowData> partitionAssigner,
            WriteOperationType writeOperationType,
            RowType rowType) {
        super(config, odpsConf, tableIdentifier, partition, dataSchema, isDynamicPartition, writeOptions, partitionAssigner, writeOperationType, rowType);
        this.isGroupPartition = isGroupPartition;
    }

    /**
     * Restored flags are read before the buckets exist, and both listeners are attached before any
     * row reaches processElement.
     */
    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        super.initializeState(context);

        endInputState = context.getOperatorStateStore().getListState(END_INPUT_STATE_DESC);
        if (context.isRestored()) {
            // Each restored element overwrites the flag, so the last element read wins; an empty
            // list leaves inputEnded unchanged.
            for (Boolean endInput : endInputState.get()) {
                this.inputEnded = endInput;
            }
            LOG.info("Initialize sendInputEnded {}", this.inputEnded);
        }
        LOG.info("Initialize FileCachedFunction, context is restore: {}", context.isRestored());

        stateHandleMap = new HashMap<>();
        // The same serializer instance is handed to PartitionBucketWriter, so the cached rows use
        // the table's row type.
        inputSerializer = new RowDataSerializer(rowType);

        // Create buffer pool.
        final int floatingNum = 1;
        // The pool comes from the global buffer pool with arguments 1, 1 and Integer.MAX_VALUE, is
        // given only to the bucket writer, and is lazily destroyed in close.
        bufferPool = MemoryUtils.getGlobalBufferPool(config)
                .createBufferPool(floatingNum, floatingNum, Integer.MAX_VALUE);

        // With a single thread, batched partition creations run one at a time.
        partitionCreateExecutor = NonThrownExecutor
                .builder(LOG)
                .threadNum(1)
                .waitForTasksFinish(false)
                .build();

        PartitionBucketsBuilder bucketsBuilder = new PartitionBucketsBuilder(config);
        // Buckets roll their cached part once it reaches SINK_FILE_ROLLING_MAX_SIZE.
        bucketsBuilder.withRollingPolicy(
                PartitionBucketRollingPolicy.builder()
                        .withMaxPartSize(config.get(OdpsOptions.SINK_FILE_ROLLING_MAX_SIZE))
                        .build());
        bucketsBuilder.withProcessingTimeService(processingTimeService);
        // Bucket ids are computed per row from the schema, the row type, the static partition
        // string and PARTITION_DEFAULT_VALUE.
        bucketsBuilder.withBucketAssigner(new PartitionBucketAssigner(
                PartitionComputer.instance(
                        dataSchema,
                        rowType,
                        partition,
                        config.get(OdpsOptions.PARTITION_DEFAULT_VALUE))));

        bucketsBuilder.withBucketWriter(new PartitionBucketWriter(
                config,
                odpsConf,
                tableIdentifier,
                dataSchema,
                writeOperationType,
                taskID,
                taskParallel,
                bufferPool,
                inputSerializer,
                rowType));

        // Bucket ids are Strings, so buckets are ordered lexicographically.
        bucketsBuilder.withBucketComparator(Comparator.naturalOrder());

        lastCommittingCheckpointState = context.getOperatorStateStore().getListState(LAST_COMMITTING_CKP_DESC);
        // Stays -1 (or the restored id) until the coordinator acknowledges a checkpoint, so early
        // bootstrap requests carry it.
        lastCommittingCheckpointId = -1L;
        // After a restore, the stored id replaces -1, so the first bootstrap requests carry the
        // last committed checkpoint id.
        if (context.isRestored()) {
            for (Long checkpointId : lastCommittingCheckpointState.get()) {
                lastCommittingCheckpointId = checkpointId;
            }
            LOG.info("Initialize lastCommittingCheckpointId {}", lastCommittingCheckpointId);
        }
        commitStates = context.getOperatorStateStore().getListState(COMMIT_STATE_DESC);

        // Buckets must be created before the listeners below can be set on them.
        buckets = bucketsBuilder.createBuckets(taskID);
        this.bucketStates = context.getOperatorStateStore().getListState(BUCKET_STATE_DESC);

        buckets.setBucketLifeCycleListener(new BucketLifeCycleListener<RowData, String>() {

            // Partitions waiting to be created in group mode. The set is replaced after each
            // submit, so a running batch never sees later additions.
            private Set<String> pendingPartitions = new HashSet<>();

            // Number of submitted createPartitions batches not yet finished. It is decremented in
            // finally, so a failing batch still lets bucketCommitting stop waiting.
            private final AtomicInteger requestsNotReturned = new AtomicInteger(0);

            @Override
            public void bucketCreated(Bucket<RowData, String> bucket) {
                if (isGroupPartition) {
                    // Partitions are collected and created in batches.
                    pendingPartitions.add(bucket.getBucketId());

                    // Submit a batch once 64 partitions are pending.
                    if (pendingPartitions.size() >= 64) {
                        // The set is copied to an array before it is reset. For example, the 64th
                        // new partition sends those 64 in one call, and partition 65 starts an
                        // empty set.
                        String[] submitPartitions = pendingPartitions.toArray(new String[0]);
                        requestsNotReturned.incrementAndGet();
                        partitionCreateExecutor.execute(() -> {
                            try {
                                OdpsUtils.createPartitions(getOdps(), tableIdentifier, submitPartitions);
                            } finally {
                                requestsNotReturned.decrementAndGet();
                            }
                        }, "initialize partition");
                        pendingPartitions = new HashSet<>();
                    }
                }
            }

            @Override
            public void bucketBootstrap(Bucket<RowData, String> bucket) {
                // Non-group mode: the bucket stays unbootstrapped until a bootstrap TaskAckEvent
                // arrives in handleOperatorEvent.
                if (!isGroupPartition) {
                    // Request session from the coordinator.
                    sendBootstrapEvent(bucket.getBucketId());
                } else {
                    // In group partition mode, we do not need to request session for partition.
                    buckets.bootstrapForBucket(bucket.getBucketId(), null);
                }
            }

            @Override
            public void bucketCommitting(Bucket<RowData, String> bucket) {
                // Submits leftovers below the 64 threshold, so a partial batch is not held back;
                // in non-group mode the set stays empty and this is skipped.
                if (!pendingPartitions.isEmpty()) {
                    String[] submitPartitions = pendingPartitions.toArray(new String[0]);
                    requestsNotReturned.incrementAndGet();
                    partitionCreateExecutor.execute(() -> {
                        try {
                            OdpsUtils.createPartitions(getOdps(), tableIdentifier, submitPartitions);
                        } finally {
                            requestsNotReturned.decrementAndGet();
                        }
                    }, "committing partition");
                    pendingPartitions = new HashSet<>();
                }

                // Wait for all executor finish its task.
                while (requestsNotReturned.get() > 0) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        throw new FlinkOdpsException(e);
                    }
                }
            }

            @Override
            public void bucketInactive(Bucket<RowData, String> bucket) {
            }

            @Override
            public boolean bucketsWait() throws Exception {
                // Waiting inside buckets is delegated to executor.tryYield, and its result is
                // returned.
                return executor.tryYield();
            }
        });

        // Each committed file becomes a one-element WriterStatus list, sent as a successful commit
        // event tagged with that file's checkpoint id.
        buckets.setFileLifeCycleListener((bucketID, commitInfo) -> {
            // Any other commit info type throws IllegalArgumentException.
            Preconditions.checkArgument(
                    commitInfo instanceof PartitionCommitInfo,
                    "The write function can only handle PartitionCommitInfo");
            PartitionCommitInfo partCommitInfo = (PartitionCommitInfo) commitInfo;
            List<WriterStatus> statusList = new ArrayList<>();
            WriterStatus writerStatus = new WriterStatus();
            writerStatus.setSessionId(partCommitInfo.getSessionId());
            writerStatus.setPartitionSpec(partCommitInfo.getPartitionSpec());
            writerStatus.setTotalRecords(partCommitInfo.getTotalRecords());
            writerStatus.setWriterMessage(partCommitInfo.getWriterMessage());
            statusList.add(writerStatus);
            sendCommitEvent(statusList, partCommitInfo.getCheckpointId(), true);
        });
    }

    /**
     * Buckets close before their buffer pool is released, and the executor closes last; null
     * checks cover a close after a failed initializeState.
     */
    @Override
    public void close() throws Exception {
        LOG.info("Close fileCachedFunction");
        super.close();
        if (buckets != null) {
            buckets.close();
        }
        if (bufferPool != null) {
            bufferPool.lazyDestroy();
        }
        if (partitionCreateExecutor != null) {
            partitionCreateExecutor.close();
        }
    }

    @Override
    public void endInput() throws Exception {
        super.endInput();
        LOG.info("Receive end input event for task[{}]", taskID);
    }

    /**
     * Once input has ended, including when that is restored from state, incoming rows are dropped.
     */
    @Override
    public void processElement(RowData rowData, ProcessFunction.Context context, Collector<Object> collector) throws Exception {
        if (inputEnded) {
            return;
        }
        // Each row is routed to its partition bucket with the current processing time, a null
        // argument and Long.MAX_VALUE.
        buckets.onElement(
                rowData,
                processingTimeService.getCurrentProcessingTime(),
                null,
                Long.MAX_VALUE);
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        super.notifyCheckpointComplete(checkpointId);
    }

    /**
     * sendInputEnded is cleared first so a later snapshot redoes the end-input handshake; the task
     * then fails with IOException if the buckets for this checkpoint are not all committed.
     */
    @Override
    public void notifyCheckpointAborted(long checkpointId) throws Exception {
        super.notifyCheckpointAborted(checkpointId);
        sendInputEnded = false; // Reset the end input acknowledgement when the checkpoint is aborted.
        if (!buckets.isCommittedForCheckpoint(checkpointId)) {
            throw new IOException("Task failed for checkpoint " + checkpointId + " aborted");
        }
    }

    /**
     * The snapshot blocks until the coordinator has committed every bucket for this checkpoint, so
     * commit and checkpoint finish together.
     */
    @Override
    protected void snapshotState(long checkpointId) throws IOException {
        acknowledgeCheckpoint(checkpointId);

        // 1. Flush the buckets for the checkpoint.
        buckets.flush(checkpointId);

        // 2. Wait for file committing for the checkpoint.
        checkForCommittingCheckpoint(checkpointId);
    }

    /**
     * Does nothing until input ends; after that it sends end-input and yields until
     * handleOperatorEvent sets sendInputEnded, wrapping an interrupt in IOException.
     */
    protected void checkForEndInput(long checkpointId) throws IOException {
        if (inputEnded) {
            // 2.1 Notify the coordinator that input has ended.
            sendEndInputEvent(checkpointId);

            // 2.2 Wait for the coordinator to acknowledge the end input.
            while (!sendInputEnded) {
                try {
                    executor.yield();
                } catch (InterruptedException e) {
                    LOG.error("Snapshot state error: ", e);
                    throw new IOException(e);
                }
            }

        }
    }

    /**
     * Steps for checkpoint 7: the end-input handshake if needed, then the success event, then a
     * wait until a checkpoint ack sets lastCommittingCheckpointId to 7, then a wait until all
     * buckets are committed for 7, and finally persisting the state.
     */
    protected void checkForCommittingCheckpoint(long checkpointId) throws IOException {
        checkForEndInput(checkpointId);

        sendCheckpointSuccessEvent(checkpointId);

        // Only handleOperatorEvent changes this id, so the loop depends on executor.yield letting
        // that event be handled.
        while (lastCommittingCheckpointId != checkpointId) {
            try {
                executor.yield();
            } catch (InterruptedException e) {
                LOG.error("Snapshot state error: ", e);
                throw new IOException(e);
            }
        }

        buckets.addEmptyBuckets(checkpointId);
        // Wait all the bucket finished it commit.
        while (!buckets.isCommittedForCheckpoint(checkpointId)) {
            try {
                executor.yield();
            } catch (InterruptedException e) {
                LOG.error("Snapshot state error: ", e);
                throw new IOException(e);
            }
        }

        // Committing files are disposed only after every bucket reports committed, so a re-upload
        // request received earlier can still find its file.
        buckets.disposeCommittingFileForCurrentCheckpoint();
        LOG.info("All partition for checkpoint {} has committed ", checkpointId);
        try {
            // Clearing before adding keeps each list at one element. The values are stored only
            // after a full commit, so a restore resumes from a committed checkpoint id.
            lastCommittingCheckpointState.clear();
            lastCommittingCheckpointState.add(lastCommittingCheckpointId);
            endInputState.clear();
            endInputState.add(this.inputEnded);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Acks are checked in this order: bootstrap, checkpoint, end input, committed, and anything
     * else counts as a failed commit. An event that is not a TaskAckEvent throws
     * IllegalArgumentException.
     */
    @Override
    public void handleOperatorEvent(OperatorEvent event) {
        Preconditions.checkArgument(event instanceof TaskAckEvent,
                "The write function can only handle TaskAckEvent");
        TaskAckEvent ackEvent = (TaskAckEvent) event;
        LOG.info("Handle operator event for task[{}], {}", taskID, ackEvent);

        if (ackEvent.isBootstrap()) {
            String sessionId = ackEvent.getSessionId();
            String partition = ackEvent.getPartition();

            // A blank session id is only logged and the bucket is not bootstrapped.
            if (StringUtils.isNullOrWhitespaceOnly(sessionId)) {
                LOG.error("Create session failed! " +  partition);
            } else {
                PartitionWriterInfo partitionWriterInfo = new PartitionWriterInfo(
                        ackEvent.getCheckpointId(),
                        ackEvent.getSessionId(),
                        ackEvent.getPartition());
                // Stale acks are dropped. For example, an ack carrying -1 that arrives after a
                // checkpoint ack moved the id to 3 is ignored.
                if (ackEvent.getCheckpointId() == lastCommittingCheckpointId) {
                    buckets.bootstrapForBucket(ackEvent.getPartition(), partitionWriterInfo);
                } else {
                    // If the bootstrap event is expired, do not bootstrap for the partition.
                    LOG.error("Ignore bootstrap event for task[{}], {}", taskID, ackEvent);
                }
            }
        } else if (ackEvent.isCheckpoint()) {
            // This write releases the wait in checkForCommittingCheckpoint.
            lastCommittingCheckpointId = ackEvent.getCheckpointId();
        } else if (ackEvent.isEndInput()) {
            // This releases the wait loop in checkForEndInput.
            sendInputEnded = true;
        } else if (ackEvent.isCommitted()) {
            // Errors from marking the bucket committed are logged rather than rethrown, so event
            // handling continues.
            try {
                long checkpointId = ackEvent.getCheckpointId();
                // 2.3 Set committed for the bucket when coordinator committed for a partition.
                buckets.setCommittedForBucket(ackEvent.getPartition(), checkpointId);
            } catch (Exception e) {
                LOG.error("Dispose Committing file failed", e);
            }
        } else {
            // Re-upload the committing file, or report a failed commit to the coordinator.
            boolean reUpload = false;
            // Non-group mode needs a session id, and a blank one throws, is caught and is logged;
            // group mode passes null writer info.
            try {
                PartitionWriterInfo partitionWriterInfo = null;
                if (!isGroupPartition) {
                    Preconditions.checkArgument(
                            !StringUtils.isNullOrWhitespaceOnly(ackEvent.getSessionId()),
                            "Write session id is null");
                    partitionWriterInfo = new PartitionWriterInfo(
                            ackEvent.getCheckpointId(),
                            ackEvent.getSessionId(),
                            ackEvent.getPartition());
                }
                // If the re-upload returns true, only its failure callback reports the commit as
                // failed.
                reUpload = buckets.reUploadCommittingFileForBucket(
                        ackEvent.getPartition(),
                        ackEvent.getCheckpointId(),
                        partitionWriterInfo,
                        new WriterThread.RequestDoneCallback() {
                            @Override
                            public void requestSuccessful() {
                                LOG.error("Reupload committing file success");
                            }

                            @Override
                            public void requestFailed(IOException e) {
                                LOG.error("Reupload committing file failed", e);
                                sendCommitEvent(new ArrayList<>(), ackEvent.getCheckpointId(), false);
                            }
                        });
            } catch (Exception e) {
                LOG.error("Reupload committing file failed", e);
            }
            // When the re-upload is not started, because it returned false or threw, a failed
            // commit event with an empty status list is sent at once.
            if (!reUpload) {
                sendCommitEvent(new ArrayList<>(), ackEvent.getCheckpointId(), false);
            }
        }
    }

    /**
     * The request is stamped with lastCommittingCheckpointId so handleOperatorEvent can match the
     * returning ack.
     */
    private void sendBootstrapEvent(String partition) {
        LOG.info("Send bootstrap event to coordinator, task[{}], partition[{}], checkpoint[{}]",
                taskID, partition, lastCommittingCheckpointId);
        SinkTaskEvent event = SinkTaskEvent.builder()
                .taskID(taskID)
                .checkpointID(lastCommittingCheckpointId)
                .bootstrap(true)
                .endInput(false)
                .requiredPartition(partition)
                .writeStatus(new ArrayList<>())
                .build();
        // Request session from the coordinator.
        this.eventGateway.sendEventToCoordinator(event);
    }

    /**
     * Also used with an empty list and writeSuccess false to report failed re-uploads.
     */
    private void sendCommitEvent(List<WriterStatus> statusList, long checkpointId, boolean writeSuccess) {
        LOG.info("Send commit event to coordinator, task[{}], checkpoint[{}].", taskID, checkpointId);
        SinkTaskEvent event = SinkTaskEvent.builder()
                .taskID(taskID)
                .checkpointID(checkpointId)
                .bootstrap(false)
                .endInput(false)
                .writeSuccess(writeSuccess)
                .writeStatus(statusList)
                .build();
        this.eventGateway.sendEventToCoordinator(event);
    }

    /**
     * The event sets checkpointSuccess to true with an empty status list, and the wait in
     * checkForCommittingCheckpoint starts after it is sent.
     */
    private void sendCheckpointSuccessEvent(long checkpointId) {
        LOG.info("Send checkpoint success event to coordinator, task[{}], checkpoint[{}].", taskID, checkpointId);
        SinkTaskEvent event = SinkTaskEvent.builder()
                .taskID(taskID)
                .checkpointID(checkpointId)
                .bootstrap(false)
                .endInput(false)
                .writeSuccess(false)
                .checkpointSuccess(true)
                .writeStatus(new ArrayList<>())
                .build();
        this.eventGateway.sendEventToCoordinator(event);
    }

    /**
     * Unlike the other events, it sets no writeStatus list.
     */
    private void sendEndInputEvent(long checkpointId) {
        LOG.info("Send end input event to coordinator, task[{}], checkpoint[{}].", taskID, checkpointId);
        SinkTaskEvent event = SinkTaskEvent.builder()
                .taskID(taskID)
                .checkpointID(checkpointId)
                .bootstrap(false)
                .endInput(true)
                .writeSuccess(true)
                .build();
        this.eventGateway.sendEventToCoordinator(event);
    }

}
