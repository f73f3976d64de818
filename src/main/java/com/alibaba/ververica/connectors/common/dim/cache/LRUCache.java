package com.alibaba.ververica.connectors.common.dim.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * Thread-safe cache that evicts the least recently used entry above maxSize and expires entries
 * ttlMs after their put.
 */
public class LRUCache<K, V> implements Cache<K, V> {

	private final long ttlMs;

	private final LinkedHashMap<K, Tuple2<V, Long>> map;

	/**
	 * The third argument is kept for the callers' signature (all pass false) and changes nothing.
	 */
	public LRUCache(long maxSize, long ttlMs, boolean flag) {
		this.ttlMs = ttlMs;
		this.map = new LinkedHashMap<K, Tuple2<V, Long>>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Tuple2<V, Long>> eldest) {
				return size() > maxSize;
			}
		};
	}

	@Override
	public synchronized V get(K key) {
		Tuple2<V, Long> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if (System.currentTimeMillis() >= entry.f1) {
			map.remove(key);
			return null;
		}
		return entry.f0;
	}

	@Override
	public synchronized void put(K key, V value) {
		map.put(key, Tuple2.of(value, System.currentTimeMillis() + ttlMs));
	}
}
