package com.alibaba.ververica.connectors.odps.sink.writer;

import java.io.Serializable;

/**
 * When writers flush: buffered bytes per partition, interval in ms, and how often a failed flush is retried with
 * what pause in ms.
 */
public class FlushOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long batchSize;
	private final long flushInterval;
	private final long flushRetryCount;
	private final long flushRetryInterval;

	public FlushOption(long batchSize, long flushInterval, long flushRetryCount, long flushRetryInterval) {
		this.batchSize = batchSize;
		this.flushInterval = flushInterval;
		this.flushRetryCount = flushRetryCount;
		this.flushRetryInterval = flushRetryInterval;
	}

	public long getBatchSize() {
		return batchSize;
	}

	public long getFlushInterval() {
		return flushInterval;
	}

	public long getFlushRetryCount() {
		return flushRetryCount;
	}

	public long getFlushRetryInterval() {
		return flushRetryInterval;
	}
}
