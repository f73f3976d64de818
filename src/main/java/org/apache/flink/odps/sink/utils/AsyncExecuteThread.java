/*
 * One thread takes requests in arrival order from an unbounded queue, runs execute and then the
 * request's own requestDone callback with null or an IOException. reset and shutdown drain
 * whatever is still queued and complete each drained request with the cancellation error on the
 * caller's thread. shutdown also clears the alive flag and interrupts a waiting take so the loop
 * ends. Neither cancels a request that is already executing.
 */
package org.apache.flink.odps.sink.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Runs session requests of its partitions one after another; a failure is handed to the request, never thrown. */
public class AsyncExecuteThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncExecuteThread.class);
    /**
     * The message of the IOException that every drained request receives.
     */
    private static final String CANCELLED = "Request has been cancelled";

    private final LinkedBlockingQueue<ExecuteRequest> queue = new LinkedBlockingQueue<>();
    /**
     * Volatile so the loop sees shutdown's write from another thread.
     */
    private volatile boolean alive = true;

    public void addRequest(ExecuteRequest request) {
        queue.add(request);
    }

    public int queueSize() {
        return queue.size();
    }

    /** Cancels the queued requests (after a reset to the given checkpoint). */
    public void reset(long checkpointId) {
        LOG.info("Reset {} to checkpoint {}", getName(), checkpointId);
        // Leaves the thread running, so requests added afterwards are executed as usual.
        cancelQueued();
    }

    public void shutdown() {
        // The flag is cleared first so the woken loop exits instead of taking again; queued
        // requests are cancelled afterwards.
        alive = false;
        interrupt();
        cancelQueued();
    }

    private void cancelQueued() {
        List<ExecuteRequest> cancelled = new ArrayList<>();
        queue.drainTo(cancelled);
        cancelled.forEach(r -> done(r, new IOException(CANCELLED)));
    }

    @Override
    public void run() {
        while (alive) {
            ExecuteRequest request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt while alive is still true just returns to take.
                continue;
            }
            IOException error = null;
            try {
                request.execute();
            } catch (Throwable t) {
                // Example: an IOException with a message passes through unchanged; a
                // RuntimeException("x"), or an IOException without a message, becomes a new
                // IOException whose message is the throwable's toString, with the original as its
                // cause, so callbacks always get a message.
                error = t instanceof IOException && t.getMessage() != null
                        ? (IOException) t : new IOException(String.valueOf(t), t);
            }
            // Runs for successes too, with a null error.
            done(request, error);
        }
    }

    private void done(ExecuteRequest request, IOException error) {
        try {
            // Bootstrap callbacks also get the request's own session id; a request of none of the
            // three types gets no callback.
            if (request instanceof BootstrapRequest) {
                ((BootstrapRequest) request).requestDone(error, ((BootstrapRequest) request).getSessionId());
            } else if (request instanceof CommitRequest) {
                ((CommitRequest) request).requestDone(error);
            } else if (request instanceof SnapshotRequest) {
                ((SnapshotRequest) request).requestDone(error);
            }
        } catch (Throwable t) {
            // Swallowed so one failing callback cannot stop the loop.
            LOG.error("Request callback failed", t);
        }
    }

    /** A request of a checkpoint round. */
    public interface ExecuteRequest {
        void execute() throws IOException;

        long getCheckpointId();
    }

    /** Creates a write session for a partition (or a fresh one for a re-upload). */
    public interface BootstrapRequest extends ExecuteRequest {
        void requestDone(IOException ex, String sessionId);

        boolean isReUpload();

        String getPartition();

        String getSessionId();

        boolean isCreatePartition();

        void createPartition(boolean createPartition);
    }

    /** Commits a write session. */
    public interface CommitRequest extends ExecuteRequest {
        void requestDone(IOException ex);

        String getSessionId();

        String getPartition();
    }

    /** Marks the end of a checkpoint round in the queue. */
    public interface SnapshotRequest extends ExecuteRequest {
        boolean isStarted();

        void requestDone(IOException ex);
    }
}
