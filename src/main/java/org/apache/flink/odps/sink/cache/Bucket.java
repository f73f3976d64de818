package org.apache.flink.odps.sink.cache;

import org.apache.flink.odps.sink.writer.PartitionWriterInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rows of one partition cached in local part files, and the session they are uploaded into. */
public class Bucket<IN, BucketID> {
    private final BucketID bucketId;
    /** Closed part files and the one being written. */
    List<PartitionBucketWriter.PartFile> pendingFiles = new ArrayList<>();
    PartitionBucketWriter.PartFile inProgress;
    /** Has a session for this round; with a null writerInfo the writer makes its own sessions. */
    boolean bootstrapped;
    boolean bootstrapRequested;
    PartitionWriterInfo writerInfo;
    /** Files uploaded for committingCheckpoint (-1: none), kept until the upload is committed. */
    List<PartitionBucketWriter.PartFile> committingFiles;
    long committingCheckpoint = -1;
    boolean committed;

    Bucket(BucketID bucketId) {
        this.bucketId = bucketId;
    }

    public BucketID getBucketId() {
        return bucketId;
    }

    boolean isEmpty() {
        return inProgress == null && pendingFiles.isEmpty();
    }

    void closePartFile() throws IOException {
        if (inProgress != null) {
            inProgress.close();
            pendingFiles.add(inProgress);
            inProgress = null;
        }
    }
}
