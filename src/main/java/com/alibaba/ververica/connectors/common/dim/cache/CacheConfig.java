/*
 * Serializable holder of a lookup table's cache settings, set once in the constructor and read
 * through getters. The blacklist list is kept by reference, not copied, so later changes to it by
 * the caller show through getTimeRangeBlacklist.
 */
package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * Cache strategy, reload blacklist (epoch-ms ranges) and scan limit (-1 = none) of a lookup table.
 */
public class CacheConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final CacheStrategy cacheStrategy;

	private final List<Tuple2<Long, Long>> timeRangeBlacklist;

	private final long cacheScanLimit;

	public CacheConfig(CacheStrategy cacheStrategy, List<Tuple2<Long, Long>> timeRangeBlacklist, long cacheScanLimit) {
		this.cacheStrategy = cacheStrategy;
		this.timeRangeBlacklist = timeRangeBlacklist;
		this.cacheScanLimit = cacheScanLimit;
	}

	public CacheStrategy getCacheStrategy() {
		return cacheStrategy;
	}

	public List<Tuple2<Long, Long>> getTimeRangeBlacklist() {
		return timeRangeBlacklist;
	}

	public long getCacheScanLimit() {
		return cacheScanLimit;
	}
}
