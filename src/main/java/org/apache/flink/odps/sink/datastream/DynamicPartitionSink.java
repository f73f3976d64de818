/*
 * Base for sinks that route each value to a partition chosen per record and open writing resources
 * lazily per partition. open connects a table tunnel and loads the table schema. invoke asks the
 * assigner for a spec; the first time a spec is seen, it creates the partition and calls
 * initResource, then it arms an idle-release timer and calls doWrite. A partition is released
 * either by that timer or by a subclass checkpoint, and the next record for it initializes it
 * again. snapshotState wraps checkpoint with the optional interceptor hooks, and close runs it
 * once with a null context.
 */
package org.apache.flink.odps.sink.datastream;

import org.apache.flink.shaded.netty4.io.netty.util.internal.StringUtil;
import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.table.TableIdentifier;
import com.aliyun.odps.tunnel.TableTunnel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.odps.util.OdpsMetaDataProvider;
import org.apache.flink.odps.util.OdpsUtils;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.streaming.api.operators.StreamingRuntimeContext;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for building ODPS sink that supports writing to multiple partitions.
 */
public abstract class DynamicPartitionSink<T> extends RichSinkFunction<T> implements CheckpointedFunction {
	protected final static Logger LOG = LoggerFactory.getLogger(DynamicPartitionSink.class);
	protected Configuration config;
	protected OdpsConf odpsConf;
	protected TableIdentifier identifier;
	protected PartitionAssigner<T> partitionAssigner;
	/**
	 * These settings are read in the constructor, so they travel with the serialized function. The
	 * transient fields below are rebuilt in open.
	 */
	protected long bufferSize;
	protected int maxRetries;
	protected long retryDelay;
	protected String compressAlgorithm;
	protected long idlePartitionTimeout;
	protected SinkInterceptor interceptor;
	/**
	 * Holds the specs whose resources are currently open. It is concurrent because subclass
	 * checkpoint tasks may remove entries from other threads.
	 */
	protected transient Set<String> initedParitions;
	protected transient PartitionAutoReleaseHandler autoReleaseHandler;
	protected transient OdpsMetaDataProvider tableMetaProvider;
	protected transient TableTunnel tunnel;
	protected transient TableSchema tableSchema;

	protected abstract void initResource(String parititionSpec) throws Exception;
	protected abstract void releaseResource(String partitionSpec) throws Exception;
	protected abstract void doWrite(String partition, T value) throws Exception;
	protected abstract void checkpoint(FunctionSnapshotContext context) throws Exception;

	protected DynamicPartitionSink(Configuration config, OdpsConf odpsConf, TableIdentifier identifier, PartitionAssigner<T> partitionAssigner, SinkInterceptor interceptor) {
		Preconditions.checkNotNull(config);
		Preconditions.checkNotNull(odpsConf);
		Preconditions.checkNotNull(identifier);
		if (identifier.getSchema() == null) {
			identifier = TableIdentifier.of(identifier.getProject(), identifier.getTable());
		}
		this.config = config;
		this.odpsConf = odpsConf;
		this.identifier = identifier;
		this.partitionAssigner = partitionAssigner;
		this.interceptor = interceptor;

		this.bufferSize = config.get(OdpsOptions.INSERT_WRITER_BUFFER_SIZE).getBytes();
		this.maxRetries = config.getInteger(OdpsOptions.RETRY_MAX_TIMES);
		this.retryDelay = config.getLong(OdpsOptions.RETRY_DELAY_MILLIS);
		this.compressAlgorithm = config.getString(OdpsOptions.SINK_COMPRESS_ALGO);
		this.idlePartitionTimeout = config.getLong(OdpsOptions.SINK_IDLE_PARTITION_TIMEOUT);
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		Odps odps = OdpsUtils.getOdps(odpsConf);
		tunnel = new TableTunnel(odps);
		// The endpoint and quota overrides apply only when they are set and non-empty; otherwise
		// the tunnel keeps its defaults.
		if (!StringUtil.isNullOrEmpty(odpsConf.getTunnelEndpoint())) {
			tunnel.setEndpoint(odpsConf.getTunnelEndpoint());
		}
		if (!StringUtil.isNullOrEmpty(config.getString(OdpsOptions.TUNNEL_QUOTA_NAME))) {
			tunnel.getConfig().setQuotaName(config.getString(OdpsOptions.TUNNEL_QUOTA_NAME));
		}
		// The schema is fetched once per open. Subclasses build ArrayRecords from it when the
		// converter does not return one.
		tableSchema = odps.tables().get(identifier.getProject(), identifier.getSchema(), identifier.getTable()).getSchema();

		// The cast to StreamingRuntimeContext is needed for its processing time service, which
		// drives the idle-partition timers.
		StreamingRuntimeContext context = (StreamingRuntimeContext) getRuntimeContext();
		this.autoReleaseHandler = new PartitionAutoReleaseHandler(context.getProcessingTimeService(), idlePartitionTimeout);
		this.initedParitions = ConcurrentHashMap.newKeySet();
		this.tableMetaProvider = new OdpsMetaDataProvider(odps);
		LOG.info("DynamicPartitionRecordSink opened with buffer size {}", bufferSize);
	}

	/**
	 * Nothing is restored here. After a restart, invoke reopens partitions and their writers
	 * lazily.
	 */
	public void initializeState(FunctionInitializationContext context) throws Exception {
		// no need to initialize state.
	}

	@Override
	public void invoke(T value, SinkFunction.Context context) throws Exception {
		if (interceptor != null) {
			interceptor.beforeInvoke(value, context);
			if (!interceptor.invokeFilter(value, context)) {
				return;
			}
		}
		String partitionSpec;
		if (partitionAssigner != null) {
			partitionSpec = partitionAssigner.getPartitionSpec(value, null);
		} else {
			// An empty spec means writing without a partition, and no partition is created for it
			// below.
			partitionSpec = "";
		}

		if (!initedParitions.contains(partitionSpec)) {
			if (!StringUtils.isNullOrWhitespaceOnly(partitionSpec)) {
				OdpsUtils.createPartitionIfNeeded(tableMetaProvider, identifier, partitionSpec);
			}
			initResource(partitionSpec);
			// The spec is added only after initResource succeeds, so a failing init is tried again
			// on the next record for the same spec.
			initedParitions.add(partitionSpec);
		}
		if (!autoReleaseHandler.containsPartition(partitionSpec)) {
			autoReleaseHandler.registerTimer(partitionSpec, () -> releaseInternal(partitionSpec));
		}
		// The time is refreshed on every record, so the idle timeout counts from the partition's
		// latest record, not its first.
		autoReleaseHandler.updateLastMessageTime(partitionSpec);

		doWrite(partitionSpec, value);
		if (interceptor != null) {
			interceptor.afterInvoke(value, context);
		}
	}

	private void releaseInternal(String partitionSpec) {
		// The membership check makes releasing a spec that is not currently open a no-op.
		if (initedParitions.contains(partitionSpec)) {
			try {
				releaseResource(partitionSpec);
			} catch (Exception e) {
				// Checked exceptions are wrapped because this method runs inside the timer
				// callback and inside executor tasks.
				throw new RuntimeException(e);
			}
			initedParitions.remove(partitionSpec);
		}
	}

	protected void releaseResourceAndDeleteTimer(String partitionSpec) {
		try {
			releaseInternal(partitionSpec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// This line is not reached when the release throws, so in that case the timer stays
		// registered.
		autoReleaseHandler.unRegisterTimer(partitionSpec);
	}

	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		if (interceptor != null) {
			interceptor.beforeCheckpoint(context);
			// A false filter skips both the subclass checkpoint and afterCheckpoint.
			if (!interceptor.checkpointFilter(context)) {
				return;
			}
		}
		checkpoint(context);
		if (interceptor != null) {
			interceptor.afterCheckpoint(context);
		}
	}

	@Override
	public void close() throws Exception {
		// The null context lets subclasses tell this final flush from a real checkpoint; for
		// example, the batch sink logs it as latest.
		snapshotState(null);
	}
}
