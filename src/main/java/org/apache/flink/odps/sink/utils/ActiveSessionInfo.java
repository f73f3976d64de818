/*
 * Collects the reports of one session from concurrent callers: commit messages in a copy-on-write
 * list, reporting subtask ids in a concurrent set and the row total in an atomic counter. Nothing
 * ties the three together, so each is updated and read on its own.
 */
package org.apache.flink.odps.sink.utils;

import com.aliyun.odps.table.write.WriterCommitMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Reports gathered for one write session: commit messages, reporting subtasks and rows (thread-safe). */
public class ActiveSessionInfo {
    private final List<WriterCommitMessage> messages = new CopyOnWriteArrayList<>();
    /**
     * A subtask reporting twice is counted once here, while its messages and rows are added each
     * time.
     */
    private final Set<Integer> taskIds = ConcurrentHashMap.newKeySet();
    private final AtomicLong rowCount = new AtomicLong();

    public void addCommitMessage(WriterCommitMessage message) {
        messages.add(message);
    }

    public void addCompleteTask(int taskId) {
        taskIds.add(taskId);
    }

    public void addRowCount(long rows) {
        rowCount.addAndGet(rows);
    }

    public Collection<Integer> getTaskIds() {
        // Returns the live set, not a copy, unlike getCommitMessageList.
        return taskIds;
    }

    public List<WriterCommitMessage> getCommitMessageList() {
        return new ArrayList<>(messages);
    }

    public long getTotalRowCount() {
        return rowCount.get();
    }
}
