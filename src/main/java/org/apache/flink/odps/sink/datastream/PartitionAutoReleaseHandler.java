/*
 * Keeps, for each partition spec, the processing time of its last record and one pending
 * processing-time timer, both in concurrent maps. registerTimer starts the cycle, and
 * updateLastMessageTime only moves the stored time. When the timer fires it either releases the
 * partition through the onIdle callback or schedules itself again at the last time plus the idle
 * timeout. unRegisterTimer clears both entries and cancels the pending timer, which also makes a
 * timer already in flight do nothing.
 */
package org.apache.flink.odps.sink.datastream;

import org.apache.flink.streaming.runtime.tasks.ProcessingTimeService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

/**
 * Releases the writer of a partition that received no record for the idle timeout. Timers fire on
 * the task thread; unRegisterTimer may be called from other threads.
 */
public class PartitionAutoReleaseHandler {
    private final ProcessingTimeService timeService;
    private final long idleTimeoutMs;
    /**
     * Also serves as the registration mark read by the timer callback: a missing entry means the
     * partition was unregistered.
     */
    private final Map<String, Long> lastMessageTimes = new ConcurrentHashMap<>();
    /**
     * containsPartition reads this map, so a partition counts as present from registerTimer until
     * it goes idle or is unregistered.
     */
    private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

    public PartitionAutoReleaseHandler(ProcessingTimeService timeService, long idleTimeoutMs) {
        this.timeService = timeService;
        this.idleTimeoutMs = idleTimeoutMs;
    }

    public boolean containsPartition(String partitionSpec) {
        return timers.containsKey(partitionSpec);
    }

    public void registerTimer(String partitionSpec, Runnable onIdle) {
        lastMessageTimes.put(partitionSpec, timeService.getCurrentProcessingTime());
        schedule(partitionSpec, onIdle, timeService.getCurrentProcessingTime() + idleTimeoutMs);
    }

    private void schedule(String partitionSpec, Runnable onIdle, long time) {
        // put replaces the previous future for the spec; the callback receives the timer's firing
        // time as now.
        timers.put(partitionSpec, timeService.registerTimer(time, now -> {
            Long last = lastMessageTimes.get(partitionSpec);
            // Null when unRegisterTimer ran before this timer fired, so the partition is neither
            // released nor rescheduled.
            if (last == null) {
                return;
            }
            // Example with a 60000 ms timeout: registered at 0 and written at 30000, the timer at
            // 60000 sees 30000 < 60000 and reschedules at 90000; with no record since, 90000 -
            // 30000 >= 60000 releases it.
            if (now - last >= idleTimeoutMs) {
                // State is removed before onIdle runs, so the callback and other threads already
                // see containsPartition as false.
                unRegisterTimer(partitionSpec);
                onIdle.run();
            } else {
                schedule(partitionSpec, onIdle, last + idleTimeoutMs);
            }
        }));
    }

    public void updateLastMessageTime(String partitionSpec) {
        // Does not touch the timer, which reads the new time when it fires; for a spec never
        // registered this stores a time with no timer.
        lastMessageTimes.put(partitionSpec, timeService.getCurrentProcessingTime());
    }

    public void unRegisterTimer(String partitionSpec) {
        lastMessageTimes.remove(partitionSpec);
        ScheduledFuture<?> timer = timers.remove(partitionSpec);
        if (timer != null) {
            // false lets a callback that is already running finish.
            timer.cancel(false);
        }
    }
}
