/*
 * Wraps a fixed pool of daemon threads so that submitted actions never throw to the caller. Each
 * action runs inside a catch that logs the failure under a formatted action name and then passes
 * it to the optional hook; fatal errors and OutOfMemoryError are rethrown instead. With the
 * Builder's default of one thread, actions run one at a time in submission order, and more threads
 * remove that order. close either waits for every queued and running action or stops the pool at
 * once, as chosen at build time.
 */
package org.apache.flink.odps.sink.utils;

import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.function.ThrowingRunnable;
import org.slf4j.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Runs actions in order on a few daemon threads; a failure is logged and handed to the hook, never thrown. */
public class NonThrownExecutor implements AutoCloseable {
    private final Logger log;
    private final ExecutorService executor;
    private final boolean waitForTasksFinish;
    private final Consumer<Throwable> exceptionHook;

    private NonThrownExecutor(Logger log, int threadNum, boolean waitForTasksFinish, Consumer<Throwable> exceptionHook) {
        this.log = log;
        this.waitForTasksFinish = waitForTasksFinish;
        this.exceptionHook = exceptionHook;
        AtomicInteger count = new AtomicInteger();
        // Thread names count from 1 within each executor.
        this.executor = Executors.newFixedThreadPool(threadNum, r -> {
            Thread t = new Thread(r, "non-thrown-executor-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the other threads end.
            t.setDaemon(true);
            return t;
        });
    }

    public static Builder builder(Logger log) {
        return new Builder(log);
    }

    /** Runs the action; actionName is a format for params, used in the log. */
    public void execute(ThrowingRunnable<? extends Throwable> action, String actionName, Object... params) {
        executor.execute(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                // These propagate out of the pool thread, and the log and hook are skipped.
                ExceptionUtils.rethrowIfFatalErrorOrOOM(t);
                // Formatting happens only on failure, and without params the name is used raw, so
                // a literal % in it is not parsed; for example "commit %s" with "p1" logs commit
                // p1.
                String name = params.length == 0 ? actionName : String.format(actionName, params);
                log.error("Executor failed to run action: {}", name, t);
                // Runs on the pool thread that ran the action.
                if (exceptionHook != null) {
                    exceptionHook.accept(t);
                }
            }
        });
    }

    @Override
    public void close() throws Exception {
        if (waitForTasksFinish) {
            executor.shutdown();
            // Waits without a practical limit; an interrupt while waiting surfaces as
            // InterruptedException from close.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } else {
            // Interrupts running actions and drops queued ones without running them.
            executor.shutdownNow();
        }
    }

    /** Builder: one thread, no waiting on close and no hook by default. */
    public static class Builder {
        private final Logger log;
        private int threadNum = 1;
        private boolean waitForTasksFinish;
        private Consumer<Throwable> exceptionHook;

        private Builder(Logger log) {
            this.log = log;
        }

        public Builder threadNum(int threadNum) {
            this.threadNum = threadNum;
            return this;
        }

        public Builder waitForTasksFinish(boolean waitForTasksFinish) {
            this.waitForTasksFinish = waitForTasksFinish;
            return this;
        }

        public Builder exceptionHook(Consumer<Throwable> exceptionHook) {
            this.exceptionHook = exceptionHook;
            return this;
        }

        public NonThrownExecutor build() {
            return new NonThrownExecutor(log, threadNum, waitForTasksFinish, exceptionHook);
        }
    }
}
