/*
 * Declares table options shared by the connectors, each key lowercased before lookup, so
 * exitAfterFinish is matched as exitafterfinish. With all defaults the old API is used in stream
 * mode and the source does not end after the last partition.
 */
package com.alibaba.ververica.connectors.common.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/**
 * Options shared by the table connectors.
 */
public final class VervericaTableOptions {

	/**
	 * Execution mode of the old-API source: "stream" or "batch" (exact spelling).
	 */
	public static final ConfigOption<String> BLINK_ENVIRONMENT_TYPE_KEY =
		ConfigOptions.key("environmentType".toLowerCase()).stringType().defaultValue("stream")
			.withDescription("Execution mode of the old-API source: 'stream' or 'batch'.");

	public static final ConfigOption<Boolean> OPTIONAL_EXIT_AFTER_FINISH =
		ConfigOptions.key("exitAfterFinish".toLowerCase()).booleanType().defaultValue(false)
			.withDescription("Whether the old-API stream source ends after it has read all partitions.");

	public static final ConfigOption<Boolean> USE_NEW_API =
		ConfigOptions.key("useNewApi".toLowerCase()).booleanType().defaultValue(false)
			.withDescription("Whether to read through the new (FLIP-27) source API.");

	private VervericaTableOptions() {
	}
}
