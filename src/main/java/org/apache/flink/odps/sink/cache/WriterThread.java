/*
 * Single daemon thread that runs submitted actions one at a time in submission order, handing each
 * result or thrown error back through a future the caller can poll.
 */
package org.apache.flink.odps.sink.cache;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

/** Uploads bucket files in the background while the task thread keeps handling its mails. */
public class WriterThread extends Thread {
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public WriterThread(String name) {
        super(name);
        // As a daemon it does not keep the JVM alive.
        setDaemon(true);
    }

    public <T> CompletableFuture<T> submit(Callable<T> action) {
        CompletableFuture<T> future = new CompletableFuture<>();
        queue.add(() -> {
            try {
                future.complete(action.call());
            } catch (Throwable t) {
                // Any throwable, errors included, completes the future exceptionally instead of
                // ending the thread.
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // take blocks while the queue is empty; the interrupt from shutdown wakes it so
                // the loop sees running is false.
                queue.take().run();
            } catch (InterruptedException e) {
                // re-check running
            }
        }
    }

    public void shutdown() {
        running = false;
        interrupt();
    }

    /** Told how a request ended. */
    public interface RequestDoneCallback {
        void requestSuccessful();

        void requestFailed(IOException e);
    }
}
