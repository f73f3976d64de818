package org.apache.flink.odps.sink.cache;

import org.apache.flink.odps.sink.writer.PartitionCommitInfo;
import org.apache.flink.odps.sink.writer.PartitionWriterInfo;
import org.apache.flink.table.data.RowData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The buckets (one per partition) of a write subtask. A bucket uploads only once bootstrapped
 * with a session; at a checkpoint each bootstrapped bucket uploads its files, even none, and
 * reports them; they are kept until the coordinator has committed them. Runs on the task thread.
 */
@SuppressWarnings("unchecked")
public class Buckets<IN, BucketID> {
    private final PartitionBucketAssigner assigner;
    private final PartitionBucketWriter writer;
    private final PartitionBucketRollingPolicy rollingPolicy;
    private final Map<BucketID, Bucket<IN, BucketID>> buckets;
    private final WriterThread writerThread;
    private BucketLifeCycleListener<IN, BucketID> listener;
    private FileLifeCycleListener<BucketID> fileListener;

    Buckets(int taskId, PartitionBucketAssigner assigner, PartitionBucketWriter writer,
            PartitionBucketRollingPolicy rollingPolicy, Comparator<String> comparator) {
        this.assigner = assigner;
        this.writer = writer;
        this.rollingPolicy = rollingPolicy;
        this.buckets = new TreeMap<>((Comparator<BucketID>) comparator);
        this.writerThread = new WriterThread("odps-bucket-writer-" + taskId);
        writerThread.start();
    }

    public void setBucketLifeCycleListener(BucketLifeCycleListener<IN, BucketID> listener) {
        this.listener = listener;
    }

    public void setFileLifeCycleListener(FileLifeCycleListener<BucketID> fileListener) {
        this.fileListener = fileListener;
    }

    public void onElement(IN value, long currentProcessingTime, Long elementTimestamp, long currentWatermark)
            throws IOException {
        BucketID id = (BucketID) assigner.getBucketId((RowData) value);
        Bucket<IN, BucketID> bucket = buckets.get(id);
        if (bucket == null) {
            bucket = new Bucket<>(id);
            buckets.put(id, bucket);
            listener.bucketCreated(bucket);
        }
        requestBootstrap(bucket);
        if (bucket.inProgress == null) {
            bucket.inProgress = writer.openPartFile();
        }
        bucket.inProgress.write((RowData) value);
        if (rollingPolicy.shouldRoll(bucket.inProgress.size())) {
            bucket.closePartFile();
        }
    }

    private void requestBootstrap(Bucket<IN, BucketID> bucket) {
        if (!bucket.bootstrapped && !bucket.bootstrapRequested) {
            bucket.bootstrapRequested = true;
            listener.bucketBootstrap(bucket);
        }
    }

    /** Gives the bucket (created if unknown) its session; the first session of a round is kept. */
    public void bootstrapForBucket(BucketID id, PartitionWriterInfo info) {
        Bucket<IN, BucketID> bucket = buckets.computeIfAbsent(id, Bucket::new);
        if (!bucket.bootstrapped) {
            bucket.bootstrapped = true;
            bucket.bootstrapRequested = false;
            bucket.writerInfo = info;
        }
    }

    /** Uploads every bucket for the checkpoint, waiting first for the sessions asked for rows already cached. */
    public void flush(long checkpointId) throws IOException {
        while (buckets.values().stream().anyMatch(b -> b.bootstrapRequested && !b.bootstrapped && !b.isEmpty())) {
            waitForMails();
        }
        addEmptyBuckets(checkpointId);
    }

    /** Uploads the bootstrapped buckets not yet uploaded for the checkpoint, empty ones included. */
    public void addEmptyBuckets(long checkpointId) throws IOException {
        List<Bucket<IN, BucketID>> uploads = new ArrayList<>();
        for (Bucket<IN, BucketID> bucket : buckets.values()) {
            // Without a coordinator session an empty bucket has nothing to report.
            if (bucket.bootstrapped && bucket.committingCheckpoint != checkpointId
                    && (bucket.writerInfo != null || !bucket.isEmpty())) {
                listener.bucketCommitting(bucket);
                bucket.closePartFile();
                bucket.committingFiles = bucket.pendingFiles;
                bucket.pendingFiles = new ArrayList<>();
                bucket.committingCheckpoint = checkpointId;
                bucket.committed = false;
                uploads.add(bucket);
            }
        }
        for (Bucket<IN, BucketID> bucket : uploads) {
            fileListener.commitFile(bucket.getBucketId(), upload(bucket, checkpointId));
        }
    }

    /** Uploads the bucket's committing files into the session of its writerInfo. */
    private PartitionCommitInfo upload(Bucket<IN, BucketID> bucket, long checkpointId) throws IOException {
        PartitionWriterInfo info = bucket.writerInfo;
        CompletableFuture<PartitionCommitInfo> result = writerThread.submit(() -> writer.upload(
                (String) bucket.getBucketId(), info, bucket.committingFiles, checkpointId));
        while (!result.isDone()) {
            waitForMails();
        }
        try {
            return result.get();
        } catch (InterruptedException | ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
        }
    }

    private void waitForMails() throws IOException {
        try {
            if (!listener.bucketsWait()) {
                Thread.sleep(1);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Whether every bucket uploaded for the checkpoint has been committed. */
    public boolean isCommittedForCheckpoint(long checkpointId) {
        return buckets.values().stream().noneMatch(b -> b.committingCheckpoint == checkpointId && !b.committed);
    }

    public void setCommittedForBucket(BucketID id, long checkpointId) {
        Bucket<IN, BucketID> bucket = buckets.get(id);
        if (bucket != null && bucket.committingCheckpoint == checkpointId) {
            bucket.committed = true;
        }
    }

    /**
     * Deletes the committed files. A coordinator session is used up, so buckets holding rows ask
     * for a new one (again, if an earlier request went unanswered in its round).
     */
    public void disposeCommittingFileForCurrentCheckpoint() throws IOException {
        for (Bucket<IN, BucketID> bucket : buckets.values()) {
            if (bucket.committingCheckpoint >= 0 && bucket.committed) {
                bucket.committingFiles.forEach(PartitionBucketWriter.PartFile::delete);
                bucket.committingFiles = null;
                bucket.committingCheckpoint = -1;
                if (bucket.writerInfo != null) {
                    bucket.bootstrapped = false;
                    bucket.writerInfo = null;
                }
            }
            if (!bucket.bootstrapped && !bucket.isEmpty()) {
                bucket.bootstrapRequested = false;
                requestBootstrap(bucket);
            }
        }
    }

    /**
     * Uploads the bucket's files of the checkpoint again, into the session of info (its own if
     * null), and reports them; false if it has none.
     */
    public boolean reUploadCommittingFileForBucket(
            BucketID id, long checkpointId, PartitionWriterInfo info, WriterThread.RequestDoneCallback callback)
            throws IOException {
        Bucket<IN, BucketID> bucket = buckets.get(id);
        if (bucket == null || bucket.committingCheckpoint != checkpointId) {
            return false;
        }
        bucket.writerInfo = info;
        try {
            fileListener.commitFile(id, upload(bucket, checkpointId));
        } catch (IOException e) {
            callback.requestFailed(e);
            return true;
        }
        callback.requestSuccessful();
        return true;
    }

    public void close() throws IOException {
        writerThread.shutdown();
        for (Bucket<IN, BucketID> bucket : buckets.values()) {
            bucket.closePartFile();
            bucket.pendingFiles.forEach(PartitionBucketWriter.PartFile::delete);
            if (bucket.committingFiles != null) {
                bucket.committingFiles.forEach(PartitionBucketWriter.PartFile::delete);
            }
        }
    }

    /** Told of each upload, to report it to the coordinator. */
    public interface FileLifeCycleListener<BucketID> {
        void commitFile(BucketID bucketId, PartitionCommitInfo commitInfo);
    }
}
