/*
 * Base of the tunnel writers, keeping one target per partition key. A caller gets a key from
 * getPartitionKey, calls getRecord to open that key's target on first use and take a fresh record,
 * then calls write to append it; write relies on getRecord having opened the target. Appended
 * bytes are estimated per key, and a key reaching batchSize is flushed at once. flush(false)
 * flushes only the keys written since their last flush; flush(true) flushes and commits every
 * target on the flush pool and then forgets them. Subclasses supply how a target opens, makes
 * records, appends and flushes.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.data.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.flink.table.data.RowData;
import org.apache.flink.util.StringUtils;
import org.apache.flink.util.concurrent.ExecutorThreadFactory;

/**
 * Base of the tunnel writers: one target (session and its writer) per partition key, opened on the first record
 * of that key. A spec of bare column names ("ds" or "ds,hh") takes the partition from each row's values and caps
 * the open partitions at dynamicPartitionLimit; any other spec is one fixed partition ("" = none). Targets are
 * flushed on numFlushThreads threads; flush(true) also commits them and drops them. All state is guarded by the
 * writer's monitor.
 *
 * @param <T> the per-partition target
 */
abstract class PartitionedWriter<T> extends OdpsWriter {
	private final String[] fieldNames;
	private final int dynamicPartitionLimit;
	/**
	 * Trimmed; a null or blank spec becomes "".
	 */
	private final String partition;
	private final int numFlushThreads;

	/**
	 * Set by open only for a spec of column names; null means one fixed partition.
	 */
	private transient String[] partitionNames;
	/**
	 * Field positions of the partition columns, parallel to partitionNames.
	 */
	private transient int[] partitionIndexes;
	/**
	 * Open targets by partition key, kept until the next flush(true).
	 */
	private transient Map<String, T> targets;
	/**
	 * Estimated bytes appended per key since that key's last flush; a present key marks it for
	 * flush(false).
	 */
	private transient Map<String, Long> bufferedBytes;
	private transient ExecutorService flushPool;

	PartitionedWriter(
			String[] fieldNames,
			int dynamicPartitionLimit,
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			String partition,
			int numFlushThreads,
			int retryTimes,
			int sleepMillis) {
		super(flushOption, odpsConf, table, compressOption, retryTimes, sleepMillis);
		this.fieldNames = fieldNames;
		this.dynamicPartitionLimit = dynamicPartitionLimit;
		this.partition = StringUtils.isNullOrWhitespaceOnly(partition) ? "" : partition.trim();
		// At least one flush thread, even for 0 or a negative count.
		this.numFlushThreads = Math.max(1, numFlushThreads);
	}

	/** Opens the session and writer of a partition ("" = none). */
	abstract T openTarget(String partitionSpec) throws Exception;

	abstract Record newRecord(T target);

	abstract void append(T target, Record record, boolean delete) throws Exception;

	/** Uploads what the target buffers and, if asked, commits it. */
	abstract void flush(T target, boolean commit) throws Exception;

	@Override
	public void open() {
		// A spec without "=" is read as column names; "ds=1" stays one fixed partition.
		if (!partition.isEmpty() && !partition.contains("=")) {
			// Splits on commas with optional spaces around them: "ds , hh" gives ds and hh.
			partitionNames = partition.split("\\s*,\\s*");
			partitionIndexes = new int[partitionNames.length];
			for (int i = 0; i < partitionNames.length; i++) {
				int index = 0;
				// Case-insensitive linear search of fieldNames; the first match wins.
				while (index < fieldNames.length && !fieldNames[index].equalsIgnoreCase(partitionNames[i])) {
					index++;
				}
				// An unknown name fails in open rather than on the first row.
				if (index == fieldNames.length) {
					throw new IllegalArgumentException("Unknown partition column " + partitionNames[i]);
				}
				partitionIndexes[i] = index;
			}
		}
		super.open();
		targets = new HashMap<>();
		bufferedBytes = new HashMap<>();
		flushPool = Executors.newFixedThreadPool(numFlushThreads, new ExecutorThreadFactory("odps-sink-flusher"));
	}

	@Override
	public String getPartitionKey(OdpsDataConverter<?, ?, ?>[] columnDataConverters, RowData element) {
		// Fixed partition: every row gets the same key.
		if (partitionIndexes == null) {
			return partition;
		}
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < partitionIndexes.length; i++) {
			// Each value is converted to its ODPS form and appended as name=value: names ds and hh
			// with values rendering as a and 3 give "ds=a,hh=3".
			Object value = columnDataConverters[partitionIndexes[i]].internalToOdps(element, partitionIndexes[i]);
			if (value == null) {
				throw new IllegalArgumentException("Partition column " + partitionNames[i] + " is null");
			}
			key.append(i > 0 ? "," : "").append(partitionNames[i]).append('=').append(value);
		}
		return key.toString();
	}

	@Override
	public synchronized Record getRecord(String partitionKey) {
		T target = targets.get(partitionKey);
		if (target == null) {
			// Counts the targets opened since the last flush(true), which clears them, and applies
			// only to dynamic specs. With a limit of 2 and ds=a and ds=b open, ds=c fails while
			// ds=a still works.
			if (partitionIndexes != null && targets.size() >= dynamicPartitionLimit) {
				throw new IllegalStateException("Partition " + partitionKey + " exceeds "
						+ OdpsOptions.DYNAMIC_PART_LIMIT.key() + " (" + dynamicPartitionLimit
						+ " partitions open since the last commit)");
			}
			try {
				target = openTarget(partitionKey);
			} catch (Exception e) {
				throw new RuntimeException("Fail to open tunnel session of " + table + " " + partitionKey, e);
			}
			// Stored only after the open succeeds, so a failed open is tried again on the key's
			// next record.
			targets.put(partitionKey, target);
		}
		return newRecord(target);
	}

	@Override
	public void write(String partitionKey, Record record) throws Exception {
		write(partitionKey, record, false);
	}

	synchronized void write(String partitionKey, Record record, boolean delete) throws Exception {
		// Requires getRecord for this key first; otherwise targets has no entry for it.
		T target = targets.get(partitionKey);
		append(target, record, delete);
		// Adds the row's estimate to the key's total. With batchSize 100 and rows of 40 bytes, the
		// third row brings the total to 120 and flushes.
		if (bufferedBytes.merge(partitionKey, OdpsUtils.estimateRowSize(record), Long::sum)
				>= flushOption.getBatchSize()) {
			// Flushes without commit on the caller's thread while holding the monitor.
			retryFlush(target, false);
			// Removed only once the flush succeeded; after a failure the total stays and the key
			// is flushed again later.
			bufferedBytes.remove(partitionKey);
		}
	}

	@Override
	public synchronized void flush(boolean endInput) throws IOException {
		// A failure recorded by the base writer stops an end-of-input flush before any target is
		// committed.
		if (endInput && flushError()) {
			throw new IOException("A scheduled flush failed", getFlushException());
		}
		List<Future<?>> futures = new ArrayList<>();
		for (Map.Entry<String, T> entry : targets.entrySet()) {
			// With endInput every target is committed, even one with nothing buffered; otherwise
			// only keys with buffered bytes are flushed.
			if (endInput || bufferedBytes.containsKey(entry.getKey())) {
				// The caller holds the monitor while pool threads flush, so write and getRecord
				// wait until all are done.
				futures.add(flushPool.submit(() -> retryFlush(entry.getValue(), endInput)));
			}
		}
		IOException failure = null;
		// Waits for every future even after a failure, so no flush is still running on return;
		// only the first error is kept, as the cause.
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (Exception e) {
				if (failure == null) {
					failure = new IOException("Fail to flush odps writer of " + table, e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
		// Reached only when every flush succeeded; after a failure the totals and targets stay for
		// the next flush.
		bufferedBytes.clear();
		if (endInput) {
			// Dropping committed targets makes the next record of a key open a new session and
			// resets the count checked against dynamicPartitionLimit.
			targets.clear();
		}
	}

	@Override
	public void close() {
		// The flusher stops before the monitor is taken; uncommitted targets are abandoned.
		super.close();
		shutdownExecutorService(flushPool);
		synchronized (this) {
			targets = new HashMap<>();
		}
	}

	/** Flushes a target, retrying flushRetryCount times with a flushRetryInterval pause. */
	private Void retryFlush(T target, boolean commit) throws Exception {
		// Runs on the caller's thread from write and on flush-pool threads from flush.
		return RetryUtils.executeWithRetry(() -> {
			flush(target, commit);
			return null;
		}, (int) flushOption.getFlushRetryCount(), flushOption.getFlushRetryInterval(), true);
	}
}
