/*
 * Declares the config options of lookup tables and parses the reload time-range blacklist. Every
 * option key is lowercased, so cacheTTLMs is matched as cachettlms. parseTimeRangeBlacklist splits
 * the text on commas, then each range on '->', and turns each end into epoch milliseconds through
 * one minute-precision formatter and the JVM's default zone.
 */
package com.alibaba.ververica.connectors.common.dim;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.api.ValidationException;

/**
 * Options of lookup (dimension) tables.
 */
public final class DimOptions {

	public static final ConfigOption<Long> MAX_ROW_COUNT =
		ConfigOptions.key("maxRowCount".toLowerCase()).longType().noDefaultValue()
			.withDescription("The most rows a lookup cache loads; falls back to cacheSize.");

	public static final ConfigOption<Long> MAX_CACHE_SIZE =
		ConfigOptions.key("cacheSize".toLowerCase()).longType().defaultValue(100000L)
			.withDescription("The most rows a lookup cache holds.");

	public static final ConfigOption<Long> CACHE_TTL =
		ConfigOptions.key("cacheTTLMs".toLowerCase()).longType().defaultValue(3600000L)
			.withDescription("Milliseconds between two full reloads of the ALL cache.");

	public static final ConfigOption<String> CACHE_TYPE =
		ConfigOptions.key("cache").stringType().defaultValue("ALL")
			.withDescription("Cache strategy of the lookup table.");

	public static final ConfigOption<Boolean> BINARY_CACHE_OPTION =
		ConfigOptions.key("cacheBinary".toLowerCase()).booleanType().defaultValue(false)
			.withDescription("Whether cached rows are stored without a copy.");

	/**
	 * One shared instance serves every call because DateTimeFormatter is immutable and
	 * thread-safe; the pattern has no seconds, so a time written with seconds fails to parse.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	/**
	 * Parses "start->end[,start->end...]" with times as "yyyy-MM-dd HH:mm" in the local zone, e.g.
	 * "2024-01-01 00:00->2024-01-01 06:00", into epoch-ms [start, end] pairs. Null or blank gives
	 * an empty list; bad text throws ValidationException.
	 */
	public static List<Tuple2<Long, Long>> parseTimeRangeBlacklist(String ranges) {
		List<Tuple2<Long, Long>> result = new ArrayList<>();
		if (ranges == null || ranges.trim().isEmpty()) {
			return result;
		}
		// String.split drops trailing empty strings, so a trailing comma is ignored, but an empty
		// range between two commas has no '->' and fails below.
		for (String range : ranges.split(",")) {
			String[] ends = range.split("->");
			try {
				// A range with no arrow or with two arrows is turned into a DateTimeParseException
				// so the one catch reports every malformed range with the same message.
				if (ends.length != 2) {
					throw new DateTimeParseException("expected start->end", range, 0);
				}
				result.add(Tuple2.of(toMillis(ends[0]), toMillis(ends[1])));
			} catch (DateTimeParseException e) {
				throw new ValidationException("Invalid time range '" + range + "', expected 'yyyy-MM-dd HH:mm->yyyy-MM-dd HH:mm'.", e);
			}
		}
		return result;
	}

	private static long toMillis(String time) {
		// Ends are trimmed here, so spaces around commas and arrows are accepted; the same text
		// gives different epoch values on JVMs with different default zones.
		return LocalDateTime.parse(time.trim(), FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private DimOptions() {
	}
}
