package com.alibaba.ververica.connectors.common.util;

import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * Time helpers.
 */
public final class DateUtil {

	/**
	 * True if one of the [start, end] epoch-ms ranges holds the time; null or empty gives false.
	 */
	public static boolean isTimeInRange(List<Tuple2<Long, Long>> ranges, long timeMs) {
		return ranges != null && ranges.stream().anyMatch(r -> r.f0 <= timeMs && timeMs <= r.f1);
	}

	private DateUtil() {
	}
}
