package org.apache.flink.odps.sink.cache;

/** Callbacks of {@link Buckets} on the task thread. */
public interface BucketLifeCycleListener<IN, BucketID> {

    void bucketCreated(Bucket<IN, BucketID> bucket);

    /** The bucket needs a write session before it can upload. */
    void bucketBootstrap(Bucket<IN, BucketID> bucket);

    /** The bucket is about to upload its files for a checkpoint. */
    void bucketCommitting(Bucket<IN, BucketID> bucket);

    void bucketInactive(Bucket<IN, BucketID> bucket);

    /** Called while the buckets wait, to let other work of the task run; false if there was none. */
    boolean bucketsWait() throws Exception;
}
