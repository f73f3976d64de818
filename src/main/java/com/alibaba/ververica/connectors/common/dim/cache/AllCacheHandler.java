package com.alibaba.ververica.connectors.common.dim.cache;

import org.apache.flink.table.data.RowData;
import org.apache.flink.util.FlinkRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * In-memory copy of a whole dimension table. A load fills a build area ({@link #initialize()},
 * {@link #put}, {@link #append}) that lookups cannot see until {@link #switchCache()} publishes it.
 *
 * @param <V> a row per key (one-to-one) or a list of rows per key (one-to-many).
 */
public class AllCacheHandler<V> {

    /** Lookups read under the read lock, the switch of caches takes the write lock. */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private volatile Map<Object, Object> cache = new HashMap<>();
    private Map<Object, Object> building;
    private volatile boolean loaded;
    private volatile Throwable exception;

    /** The value for the key in the live cache, null if none; the caller holds the read lock. */
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        return (V) cache.get(key);
    }

    public void initialize() {
        building = new HashMap<>();
    }

    /** Keeps one row for the key, a later row replaces an earlier one. */
    public void put(Object key, RowData row) {
        if (key != null) {
            building.put(key, row);
        }
    }

    /** Adds the rows to the key's list, in load order. */
    @SuppressWarnings("unchecked")
    public void append(Object key, List<RowData> rows) {
        if (key != null) {
            ((List<RowData>) building.computeIfAbsent(key, k -> new ArrayList<RowData>())).addAll(rows);
        }
    }

    /** Publishes the build area as the live cache. */
    public void switchCache() {
        lock.writeLock().lock();
        try {
            cache = building;
            building = null;
            loaded = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Throws what the load stored, else tells whether a cache is published. */
    public boolean isLoadedOrThrowException() {
        Throwable t = exception;
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t != null) {
            throw new FlinkRuntimeException(t);
        }
        return loaded;
    }

    public void setException(Throwable t) {
        this.exception = t;
    }

    /** Number of keys in the live cache. */
    public int size() {
        return cache.size();
    }
}
