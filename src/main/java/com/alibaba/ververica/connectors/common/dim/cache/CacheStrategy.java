package com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/**
 * How a dimension table is cached. Only ALL exists: the whole table, reloaded every ttlMs.
 */
public class CacheStrategy implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean binaryCacheEnabled;

	private final long ttlMs;

	private CacheStrategy(boolean binaryCacheEnabled, long ttlMs) {
		this.binaryCacheEnabled = binaryCacheEnabled;
		this.ttlMs = ttlMs;
	}

	public static CacheStrategy all(boolean binaryCacheEnabled, long ttlMs) {
		return new CacheStrategy(binaryCacheEnabled, ttlMs);
	}

	public boolean isAllCache() {
		return true;
	}

	public long getTtlMs() {
		return ttlMs;
	}

	public boolean isBinaryCacheEnabled() {
		return binaryCacheEnabled;
	}
}
