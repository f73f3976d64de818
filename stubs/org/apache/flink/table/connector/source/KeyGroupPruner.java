// Stand-in for a member of a vendor build of Flink (not in Apache Flink); only held and null-checked here.
package org.apache.flink.table.connector.source;

import java.io.Serializable;

public interface KeyGroupPruner<T> extends Serializable {
}
