package com.alibaba.ververica.connectors.odps;

/**
 * Describes how to deal with the modified partition / table when reading data.
 */
public enum OdpsModifiedTableOption {

	/**
	 * By default.
	 */
	NONE,

	/**
	 * Skip the modified data files instead of reloading. The data handled properly by users when
	 * modifying partition / table, won't impact the consume when setting skip option.
	 */
	SKIP
}
