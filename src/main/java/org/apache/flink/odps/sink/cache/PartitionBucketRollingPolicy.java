/*
 * Size-only rolling rule: the builder fixes a byte limit, and the policy answers whether a part
 * file of a given size should be closed.
 */
package org.apache.flink.odps.sink.cache;

import org.apache.flink.configuration.MemorySize;

/** Rolls a bucket's part file once it reaches the maximum part size. */
public class PartitionBucketRollingPolicy {
    private final long maxPartSize;

    private PartitionBucketRollingPolicy(long maxPartSize) {
        this.maxPartSize = maxPartSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Rolls at the limit, not past it: with a limit of 100 bytes, a size of 100 rolls.
     */
    public boolean shouldRoll(long partSize) {
        return partSize >= maxPartSize;
    }

    /** Builder of the policy. */
    public static class Builder {
        /**
         * Left unset, the limit is Long.MAX_VALUE, so files never roll.
         */
        private long maxPartSize = Long.MAX_VALUE;

        public Builder withMaxPartSize(MemorySize maxPartSize) {
            this.maxPartSize = maxPartSize.getBytes();
            return this;
        }

        public PartitionBucketRollingPolicy build() {
            return new PartitionBucketRollingPolicy(maxPartSize);
        }
    }
}
