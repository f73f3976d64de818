/*
 * Writes each dynamic partition through a streaming-tunnel record pack, kept in a concurrent map
 * keyed by partition spec. initResource opens a stream upload session for the spec and stores a
 * new pack. invoke appends to the pack and flushes it once its data size passes bufferSize.
 * Checkpoint and release flush any pack that still holds records, and every session build and
 * flush is retried with maxRetries and retryDelay.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.utils.StringUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.common.OdpsRecordConverter;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.state.FunctionSnapshotContext;

public class DynamicStreamingTunnelSink<T> extends DynamicPartitionRecordSink<T> {
	protected transient Map<String, TableTunnel.StreamRecordPack> recordPackMap;

	public DynamicStreamingTunnelSink(Configuration config, OdpsConf odpsConf, TableIdentifier identifier,
									PartitionAssigner<T> partitionAssigner,
									OdpsRecordConverter<T> recordConverter, SinkInterceptor interceptor) {
		super(config, odpsConf, identifier, partitionAssigner, recordConverter, interceptor);
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		recordPackMap = new ConcurrentHashMap<>();
	}

	@Override
	public void invoke(String partition, Record record) throws Exception {
		// The pack exists because the base invoke runs initResource for a new spec before doWrite.
		TableTunnel.StreamRecordPack recordPack = recordPackMap.get(partition);
		recordPack.append(record);
		// The test is strictly greater: with a 1024-byte buffer, a pack at exactly 1024 bytes
		// keeps buffering, and an append taking it to 1100 triggers the flush.
		if (recordPack.getDataSize() > bufferSize) {
			OdpsUtils.executeWithRetry(recordPack::flush, maxRetries, retryDelay);
		}
	}

	@Override
	public void checkpoint(FunctionSnapshotContext context) throws Exception {
		for (TableTunnel.StreamRecordPack recordPack : recordPackMap.values()) {
			// Empty packs are skipped. Packs stay in the map, so this checkpoint does not close
			// any partition.
			if (recordPack.getRecordCount() > 0) {
				OdpsUtils.executeWithRetry(recordPack::flush, maxRetries, retryDelay);
			}
		}
	}

	@Override
	protected void initResource(String partitionSpec) throws IOException {
		OdpsUtils.executeWithRetry(() -> {
			TableTunnel.StreamUploadSession session;
			// An empty or null spec opens a session on the table itself. Any other spec also sets
			// setCreatePartition(true) on the session builder.
			if (StringUtils.isNullOrEmpty(partitionSpec)) {
				session = tunnel.buildStreamUploadSession(identifier.getProject(), identifier.getTable())
						.setSchemaName(identifier.getSchema())
						.build();
			} else {
				session = tunnel.buildStreamUploadSession(identifier.getProject(), identifier.getTable())
						.setSchemaName(identifier.getSchema())
						.setCreatePartition(true)
						.setPartitionSpec(partitionSpec)
						.build();
			}
			TableTunnel.StreamRecordPack recordPack = session.newRecordPack(OdpsUtils.compressOptionOf(compressAlgorithm));
			// The put is inside the retried block, so the map gains a pack only after both the
			// session and the pack were created.
			recordPackMap.put(partitionSpec, recordPack);
			return null;
		}, maxRetries, retryDelay);
	}

	@Override
	protected void releaseResource(String partitionName) throws IOException {
		TableTunnel.StreamRecordPack recordPack = recordPackMap.get(partitionName);
		if (recordPack.getRecordCount() > 0) {
			OdpsUtils.executeWithRetry(recordPack::flush, maxRetries, retryDelay);
		}
		// The pack is removed after the flush, so a flush that still fails after all retries
		// leaves it in the map.
		recordPackMap.remove(partitionName);
		LOG.info("Released resources for partition: {}", partitionName);
	}
}
