/*
 * Singleton factory of ErrorCode values: each method fills its arguments into a fixed message and
 * pairs it with its own code, ready to be thrown through ErrorUtils.throwException.
 */
package com.alibaba.ververica.connectors.common.errorcode;

/**
 * The connector errors.
 */
public class ConnectorErrors {

	public static final ConnectorErrors INST = new ConnectorErrors();

	public ErrorCode onlySupportedCacheStrategyError(String connector, String strategy) {
		return new ErrorCode("CONNECTOR-001", connector + " only supports the " + strategy + " cache strategy.");
	}

	public ErrorCode odpsTableExceedMaxRowCountError(String table, String partitions, String maxRowCount) {
		return new ErrorCode("CONNECTOR-002", "ODPS table " + table + " (partitions " + partitions
			+ ") has more rows than the limit " + maxRowCount + "; raise maxRowCount or narrow the partition.");
	}

	private ConnectorErrors() {
	}
}
