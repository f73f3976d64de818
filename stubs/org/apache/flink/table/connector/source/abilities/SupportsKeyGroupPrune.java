// Stand-in for a member of a vendor build of Flink (not in Apache Flink); the Apache planner never calls it.
package org.apache.flink.table.connector.source.abilities;

import org.apache.flink.table.connector.source.KeyGroupPruner;

public interface SupportsKeyGroupPrune<T> {
    void applyKeyGroupPruner(KeyGroupPruner<T> pruner);
}
