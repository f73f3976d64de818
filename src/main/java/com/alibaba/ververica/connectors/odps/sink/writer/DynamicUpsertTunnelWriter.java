/*
 * Writes upserts and deletes through one upsert session and stream per partition key, which
 * PartitionedWriter opens. A size-triggered or periodic flush only flushes the stream; flush(true)
 * closes the stream and hands the session's commit and close to a cached thread pool, then either
 * waits up to upsertCommitTimeout ms or, with upsertAsyncCommit, keeps the future. Kept futures
 * are awaited under the pendingCommits lock before the next end-of-input flush and at close, and
 * are cleared even when one fails. open must run before any write, since it creates the pool and
 * the list.
 */
package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.flink.util.concurrent.ExecutorThreadFactory;

/**
 * Upserts and deletes rows by the table's primary key through an upsert session per partition (fixed, or named by
 * the row's values). flush(true) commits the sessions, waiting at most upsertCommitTimeout ms for each commit; with
 * upsertAsyncCommit the commits run in the background and are awaited at the next commit or at close.
 */
public class DynamicUpsertTunnelWriter extends PartitionedWriter<DynamicUpsertTunnelWriter.Upsert> {
	private final boolean upsertAsyncCommit;
	private final long upsertCommitTimeout;

	private transient ExecutorService committer;
	private transient List<Future<?>> pendingCommits;

	public DynamicUpsertTunnelWriter(
			String[] fieldNames,
			int dynamicPartitionLimit,
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			String partition,
			int slotNum,
			int numFlushThreads,
			int retryTimes,
			int sleepMillis,
			boolean upsertAsyncCommit,
			long upsertCommitTimeout) {
		super(fieldNames, dynamicPartitionLimit, flushOption, odpsConf, table, compressOption, partition,
				numFlushThreads, retryTimes, sleepMillis);
		this.upsertAsyncCommit = upsertAsyncCommit;
		this.upsertCommitTimeout = upsertCommitTimeout;
	}

	/** A session and its upsert stream. */
	static class Upsert {
		TableTunnel.UpsertSession session;
		TableTunnel.UpsertStream stream;
	}

	@Override
	public void open() {
		super.open();
		// A cached pool runs each commit on its own thread, so commits of several partitions do
		// not queue behind one another.
		committer = Executors.newCachedThreadPool(new ExecutorThreadFactory("odps-upsert-committer"));
		pendingCommits = new ArrayList<>();
	}

	@Override
	Upsert openTarget(String partitionSpec) throws Exception {
		Upsert upsert = new Upsert();
		upsert.session = uploadSessionProvider.createUpsertSession(
				odpsConf.getProject(), odpsConf.getSchema(), table, partitionSpec);
		upsert.stream = upsert.session.openUpsertStream(compressOption.createCompressOption());
		return upsert;
	}

	@Override
	Record newRecord(Upsert upsert) {
		return upsert.session.newRecord();
	}

	@Override
	public void delete(String partitionKey, Record record) throws Exception {
		// A delete goes through the same buffering and size-based flush as an upsert, with the
		// delete flag set.
		write(partitionKey, record, true);
	}

	@Override
	void append(Upsert upsert, Record record, boolean delete) throws Exception {
		if (delete) {
			upsert.stream.delete(record);
		} else {
			upsert.stream.upsert(record);
		}
	}

	@Override
	void flush(Upsert upsert, boolean commit) throws Exception {
		// Flushed before the commit so that all buffered rows are in the session.
		upsert.stream.flush();
		if (commit) {
			// The stream is closed before the commit; the base flush(true) then drops this target,
			// so the next record of the key opens a new session.
			upsert.stream.close();
			Future<?> done = committer.submit(() -> {
				upsert.session.commit();
				upsert.session.close();
				return null;
			});
			if (upsertAsyncCommit) {
				// Synchronized because flush(target, true) runs on flush-pool threads for several
				// partitions at once.
				synchronized (pendingCommits) {
					pendingCommits.add(done);
				}
			} else {
				// A timeout or commit error propagates out of this flush and counts as a failed
				// flush in the base class.
				done.get(upsertCommitTimeout, TimeUnit.MILLISECONDS);
			}
		}
	}

	@Override
	public synchronized void flush(boolean endInput) throws IOException {
		if (endInput) {
			// Waits first, so commits started by the previous end-of-input flush finish before new
			// ones start.
			awaitCommits();
		}
		super.flush(endInput);
	}

	@Override
	public void close() {
		// The base close stops the flush pool first, so no commit future is added while they are
		// awaited.
		super.close();
		try {
			awaitCommits();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// In finally, so the pool shuts down even after a failed or timed-out commit.
			shutdownExecutorService(committer);
		}
	}

	private void awaitCommits() throws IOException {
		synchronized (pendingCommits) {
			try {
				for (Future<?> commit : pendingCommits) {
					// Each future gets the full timeout: 3 pending commits at 1000 ms may wait up
					// to 3000 ms in all. The first failure stops the wait for the rest.
					commit.get(upsertCommitTimeout, TimeUnit.MILLISECONDS);
				}
			} catch (Exception e) {
				throw new IOException("Fail to commit upsert session of " + table, e);
			} finally {
				// Cleared in finally, so a failed commit is not reported a second time.
				pendingCommits.clear();
			}
		}
	}
}
