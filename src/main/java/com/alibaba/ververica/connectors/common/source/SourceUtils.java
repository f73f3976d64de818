package com.alibaba.ververica.connectors.common.source;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helpers shared by sources. */
public final class SourceUtils {

    private SourceUtils() {
    }

    /**
     * Split indices in [0, numSplits) owned by the given subtask: split s goes to subtask
     * (s + hash(key)) % n, so every split has exactly one owner and the same key spreads the same way.
     */
    public static List<Integer> modAssign(
            String key, int numberOfParallelSubTasks, int indexOfThisSubTask, int numSplits) {
        int shift = (key.hashCode() & Integer.MAX_VALUE) % numberOfParallelSubTasks;
        List<Integer> assigned = new ArrayList<>();
        for (int s = 0; s < numSplits; s++) {
            if ((s + shift) % numberOfParallelSubTasks == indexOfThisSubTask) {
                assigned.add(s);
            }
        }
        return assigned;
    }

    /** True iff the schema has a primary key whose columns are all lookup keys. */
    public static boolean hasValidPrimaryKey(TableSchema schema, String[] lookupKeys) {
        List<String> keys = Arrays.asList(lookupKeys);
        return schema.getPrimaryKey().map(UniqueConstraint::getColumns).map(keys::containsAll).orElse(false);
    }
}
