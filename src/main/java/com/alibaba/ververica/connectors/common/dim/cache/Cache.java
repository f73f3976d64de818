package com.alibaba.ververica.connectors.common.dim.cache;

/**
 * A key-value cache.
 */
public interface Cache<K, V> {

	/**
	 * Returns null on a miss or an expired entry.
	 */
	V get(K key);

	void put(K key, V value);
}
