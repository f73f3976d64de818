package org.apache.flink.odps.sink.utils;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.MemorySize;
import org.apache.flink.configuration.TaskManagerOptions;
import org.apache.flink.runtime.io.network.buffer.BufferPool;
import org.apache.flink.runtime.io.network.buffer.NetworkBufferPool;

import java.io.IOException;

/** The write buffers shared by all write subtasks of a JVM. */
public final class MemoryUtils {
    private static final MemorySize GLOBAL_POOL_SIZE = MemorySize.parse("64mb");
    private static GlobalBufferPool globalPool;

    private MemoryUtils() {
    }

    /** The JVM-wide pool, created on first use with segments of the configured memory segment size. */
    public static synchronized GlobalBufferPool getGlobalBufferPool(Configuration config) {
        if (globalPool == null) {
            int segmentSize = (int) config.get(TaskManagerOptions.MEMORY_SEGMENT_SIZE).getBytes();
            globalPool = new GlobalBufferPool((int) (GLOBAL_POOL_SIZE.getBytes() / segmentSize), segmentSize);
        }
        return globalPool;
    }

    /** A network buffer pool whose local pools may borrow beyond their size. */
    public static class GlobalBufferPool extends NetworkBufferPool {
        GlobalBufferPool(int numberOfSegments, int segmentSize) {
            super(numberOfSegments, segmentSize);
        }

        /** A local pool of required..max segments that may borrow up to maxOverdraft more from this pool. */
        public BufferPool createBufferPool(int numRequired, int maxUsed, int maxOverdraft) throws IOException {
            return createBufferPool(numRequired, maxUsed, 0, Integer.MAX_VALUE, maxOverdraft);
        }
    }
}
