package com.alibaba.ververica.connectors.common.dim.reload;

import org.apache.flink.api.java.tuple.Tuple2;

import java.io.Serializable;
import java.util.List;

/** How an ALL cache is reloaded: every {@code ttlMs}, skipped inside the blacklisted time ranges. */
public class CacheAllReloadConf implements Serializable {

    private static final long serialVersionUID = 1L;

    /** [start, end] epoch-ms ranges in which no reload runs once the cache is loaded. */
    public final List<Tuple2<Long, Long>> timeRangeBlackList;
    /** Period between two full loads. */
    public final long ttlMs;

    /** The scan limit is kept for the caller's signature; no load reads it. */
    public CacheAllReloadConf(List<Tuple2<Long, Long>> timeRangeBlackList, long cacheScanLimit, long ttlMs) {
        this.timeRangeBlackList = timeRangeBlackList;
        this.ttlMs = ttlMs;
    }
}
