package com.alibaba.ververica.connectors.odps.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Columns of an ODPS table: data columns, then partition columns, in table order.
 */
public class ODPSTableSchema implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<ODPSColumn> columns;

	public ODPSTableSchema(List<ODPSColumn> columns) {
		this.columns = new ArrayList<>(columns);
	}

	public List<ODPSColumn> getColumns() {
		return columns;
	}

	public boolean isPartition() {
		return columns.stream().anyMatch(ODPSColumn::isPartition);
	}

	/**
	 * ODPS names are case-insensitive, so the name is matched ignoring case.
	 */
	public ODPSColumn getColumn(String name) {
		return columns.stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public boolean isPartitionColumn(String name) {
		ODPSColumn column = getColumn(name);
		return column != null && column.isPartition();
	}
}
