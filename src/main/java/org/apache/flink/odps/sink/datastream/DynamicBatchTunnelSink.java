/*
 * Writes each dynamic partition through its own OdpsRecordWriter, kept in a concurrent map keyed
 * by partition spec. The base sink calls initResource the first time a spec appears, which opens
 * an upsert or upload session writer. invoke then appends records to that writer. At checkpoint,
 * every open writer is finished in parallel on a fixed thread pool and removed, so the next record
 * for that partition opens a fresh writer.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.TableIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.common.OdpsRecordConverter;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.sink.writer.OdpsRecordWriter;
import org.apache.flink.odps.sink.writer.UploadSessionWriter;
import org.apache.flink.odps.sink.writer.UpsertSessionWriter;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.util.concurrent.ExecutorThreadFactory;

/**
 * Sink for writing records to Odps dynamic partitions using a batch tunnel.
 */
public class DynamicBatchTunnelSink<T> extends DynamicPartitionRecordSink<T> {
	protected transient Map<String, OdpsRecordWriter> partitionWriterMap;
	protected transient ExecutorService executorService;


	public DynamicBatchTunnelSink(Configuration config,
								OdpsConf odpsConf,
								TableIdentifier identifier,
								PartitionAssigner<T> partitionAssigner,
								OdpsRecordConverter<T> recordConverter,
								SinkInterceptor interceptor) {
		super(config, odpsConf, identifier, partitionAssigner, recordConverter, interceptor);
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		partitionWriterMap = new ConcurrentHashMap<>();
		// Pool size comes from INSERT_COMMIT_THREAD_NUM and bounds how many partition writers are
		// finished at the same time during a checkpoint.
		executorService = Executors.newFixedThreadPool(config.getInteger(OdpsOptions.INSERT_COMMIT_THREAD_NUM), new ExecutorThreadFactory("Async-commit-" + Thread.currentThread().getName()));
		compressAlgorithm = config.getString(OdpsOptions.SINK_COMPRESS_ALGO);
	}

	@Override
	public void close() throws Exception {
		try {
			// The base close runs a final checkpoint that submits tasks to executorService. The
			// pool is therefore shut down only afterwards, and it is still shut down if that
			// checkpoint fails.
			super.close();
		} finally {
			OdpsUtils.shutdownExecutorService(executorService);
		}
	}

	@Override
	public void invoke(String partition, Record value) throws Exception {
		// No null check is needed here, because the base invoke calls initResource for an unseen
		// spec before doWrite reaches this method.
		OdpsRecordWriter writer = partitionWriterMap.get(partition);
		writer.addElement(value);
	}

	@Override
	public void checkpoint(FunctionSnapshotContext context) throws Exception {
		LOG.info("start checkpoint {}", context == null ? "latest" : context.getCheckpointId());
		long time = System.currentTimeMillis();
		List<Future<?>> futures = new ArrayList<>();
		for (String partitionName : partitionWriterMap.keySet()) {
			// Each task finishes the writer, removes it from the map, forgets the spec and
			// unregisters its idle timer. Iterating the concurrent key set while tasks remove
			// entries does not throw.
			Future<?> future = executorService.submit(() -> releaseResourceAndDeleteTimer(partitionName));
			futures.add(future);
		}
		for (Future<?> f : futures) {
			// Waiting on every future keeps the checkpoint from completing before all partitions
			// are finished. A failed finish is rethrown here wrapped in an ExecutionException.
			f.get();
		}
		// This is integer division, so 1999 ms is logged as 1 second.
		LOG.info("success checkpoint in {} seconds", (System.currentTimeMillis() - time) / 1000);
	}

	@Override
	protected void initResource(String partitionName) throws Exception {
		OdpsRecordWriter writer;
		if (config.getString(OdpsOptions.SINK_OPERATION).equalsIgnoreCase("upsert")) {
			writer = new UpsertSessionWriter(tunnel, identifier, partitionName, config);
		} else {
			writer = new UploadSessionWriter(tunnel, identifier, partitionName, config);
		}

		partitionWriterMap.put(partitionName, writer);
	}

	@Override
	protected void releaseResource(String partitionName) throws IOException {
		OdpsRecordWriter writer = partitionWriterMap.get(partitionName);
		writer.finish(0L);
		// The writer is removed only after finish returns, so a failing finish leaves it in the
		// map.
		partitionWriterMap.remove(partitionName);
	}
}
