package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.data.Record;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.flink.table.data.RowData;
import org.apache.flink.util.concurrent.ExecutorThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction for writing record to ODPS.
 */
public abstract class OdpsWriter implements Serializable {

	/**
	 * The flush settings, table, connection config and retry values are serialized with the
	 * writer, while the executor and session provider are transient and built again in open().
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsWriter.class);
	protected final FlushOption flushOption;
	protected final OdpsConf odpsConf;
	protected final String table;
	protected final OdpsCompressOption compressOption;
	// retrying related configs
	private final int retryTimes;
	private final int sleepMillis;

	/**
	 * Null until open() runs with a positive flush interval, and set back to null by close().
	 */
	protected transient ScheduledExecutorService flusher;
	protected transient UploadSessionProvider uploadSessionProvider;
	// to record the exception thrown by the scheduled flusher
	private transient volatile Throwable flushException = null;
	/**
	 * This flag is only set together with flushException, and flushError() checks both fields, so
	 * a caller never sees the flag without the cause.
	 */
	private volatile boolean flushError = false;

	public OdpsWriter(
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			int retryTimes,
			int sleepMillis) {
		this.flushOption = flushOption;
		this.odpsConf = odpsConf;
		this.table = table;
		this.compressOption = compressOption;
		this.retryTimes = retryTimes;
		this.sleepMillis = sleepMillis;
	}

	public void open() {
		uploadSessionProvider = UploadSessionProvider.of(
				OdpsUtils.createTableTunnel(odpsConf),
				retryTimes,
				sleepMillis);
		// A zero or negative interval schedules nothing, so data leaves the buffer only when flush
		// is called directly.
		if (flushOption.getFlushInterval() > 0) {
			scheduleFlusher();
		}
	}

	/**
	 * Gets the {@link Record} by the given partition key.
	 *
	 * @param partitionKey which specifies a unique partition
	 * @return the ODPS {@link Record} instance
	 */
	public abstract Record getRecord(String partitionKey);

	/**
	 * Writes the given {@link Record} to a specific partition according to the given partition key.
	 *
	 * @param partitionKey which specifies a unique partition
	 * @param record       the ODPS {@link Record} to write
	 * @throws Exception if fail to write
	 */
	public abstract void write(String partitionKey, Record record) throws Exception;

	/**
	 * Deletes the given {@link Record} from a specific partition according to the given partition key.
	 *
	 * @param partitionKey which specifies a unique partition
	 * @param record       the ODPS {@link Record} to delete
	 * @throws Exception if fail to delete
	 */
	public void delete(String partitionKey, Record record) throws Exception {
		throw new RuntimeException(getClass().getSimpleName() + " does not support delete record");
	}

	public abstract String getPartitionKey(
			OdpsDataConverter<?, ?, ?>[] columnDataConverters,
			RowData element);

	public abstract void flush(boolean endInput) throws IOException;

	public void close() {
		shutdownExecutorService(flusher);
		flusher = null;
	}

	/**
	 * The retry count multiplied by the interval, e.g. 3 retries at 1000 ms gives 3000. The
	 * product is computed in the getters' type before widening to long.
	 */
	public long getRetryTimeout() {
		return flushOption.getFlushRetryCount() * flushOption.getFlushRetryInterval();
	}

	public boolean flushError() {
		return flushError && null != flushException;
	}

	public Throwable getFlushException() {
		return flushException;
	}

	/**
	 * A single thread runs flush(false) at a fixed rate, so scheduled flushes never overlap each
	 * other. They can still run at the same time as a flush called from the task thread.
	 */
	protected void scheduleFlusher() {
		flusher = new ScheduledThreadPoolExecutor(1, new ExecutorThreadFactory(
				Thread.currentThread().getName() + "-scheduled-flusher"));
		flusher.scheduleAtFixedRate(() -> {
			try {
				flush(false);
			} catch (Throwable e) {
				LOGGER.error("Sync sink buffer to ODPS failed!", e);
				flushException = e;
				flushError = true;
			}
		}, flushOption.getFlushInterval(), flushOption.getFlushInterval(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Null is ignored, so close() is safe before open() or when no flusher was scheduled.
	 */
	protected static void shutdownExecutorService(ExecutorService service) {
		if (service == null) {
			return;
		}
		service.shutdown();
		try {
			// Waits without limit in 3-second steps, so a stuck flush blocks close() until it
			// returns.
			while (!service.awaitTermination(3, TimeUnit.SECONDS)) {
				LOGGER.info("Waiting for executor service to shut down");
			}
		} catch (InterruptedException e) {
			LOGGER.error("Interrupted while waiting for executor service to terminate", e);
			// The interrupt flag is restored so the caller can still see the interruption after
			// the wait is abandoned.
			Thread.currentThread().interrupt();
		}
	}
}
