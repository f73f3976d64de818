/*
 * Collects sink options through chained setters, and build() uses them to pick one of four sink
 * implementations. Without exactly-once, a partition assigner is required and the streaming-tunnel
 * flag chooses between the streaming and batch dynamic-partition sinks. With exactly-once, the
 * arrow flag chooses between the arrow and record sinks, which take the static partition instead
 * of the assigner. When the configured sink operation is upsert, the streaming-tunnel and arrow
 * choices are rejected.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.table.TableIdentifier;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.common.OdpsRecordConverter;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.table.OdpsOptions;
import org.apache.flink.odps.util.OdpsConf;
import org.apache.flink.streaming.api.functions.sink.SinkFunction;
import org.apache.flink.util.Preconditions;

/**
 * Builder for creating different types of ODPS sinks.
 */
public class DatastreamSinkBuilder<T> {
	private final OdpsConf odpsConf;
	private final TableIdentifier tableIdentifier;
	private Configuration configuration;
	private String partition;
	private OdpsRecordConverter<T> converter;
	private PartitionAssigner<T> assigner;
	private SinkInterceptor interceptor;
	/**
	 * Defaults to false, so build() returns a dynamic-partition sink unless enableExactlyOnce() is
	 * called.
	 */
	private boolean exactlyOnce = false;
	private boolean useArrowWriter = false;
	private boolean useStreamingTunnel = false;

	public DatastreamSinkBuilder(Configuration configuration, OdpsConf odpsConf, TableIdentifier tableIdentifier) {
		this.configuration = configuration;
		this.odpsConf = odpsConf;
		this.tableIdentifier = tableIdentifier;
	}

	public static <T> DatastreamSinkBuilder<T> builder(Configuration configuration, OdpsConf odpsConf, TableIdentifier tableIdentifier) {
		return new DatastreamSinkBuilder<>(configuration, odpsConf, tableIdentifier);
	}

	public DatastreamSinkBuilder<T> enableExactlyOnce() {
		this.exactlyOnce = true;
		return this;
	}

	public DatastreamSinkBuilder<T> withStaticPartition(String partition) {
		// The parsed spec is thrown away. Building it only makes any parse exception surface here
		// rather than when the sink runs.
		new PartitionSpec(partition);
		this.partition = partition;
		return this;
	}

	public DatastreamSinkBuilder<T> withRecordConverter(OdpsRecordConverter<T> converter) {
		this.converter = converter;
		return this;
	}

	public DatastreamSinkBuilder<T> withPartitionAssigner(PartitionAssigner<T> assigner) {
		this.assigner = assigner;
		return this;
	}

	public DatastreamSinkBuilder<T> useArrowWriter() {
		this.useArrowWriter = true;
		return this;
	}

	public DatastreamSinkBuilder<T> useStreamingTunnel() {
		this.useStreamingTunnel = true;
		return this;
	}

	public DatastreamSinkBuilder<T> withSinkInterceptor(SinkInterceptor interceptor) {
		this.interceptor = interceptor;
		return this;
	}

	public SinkFunction<T> build() {
		if (!exactlyOnce) {
			// This check comes before the flag branch, so both dynamic sinks need an assigner. The
			// converter and interceptor may stay null, because the sinks handle null for both.
			Preconditions.checkNotNull(assigner, "PartitionAssigner cannot be null when dynamic partition is set");
			if (useStreamingTunnel) {
				throwUpsertNotSupportException("Dynamic partition with streaming tunnel");
				return new DynamicStreamingTunnelSink<>(configuration, odpsConf, tableIdentifier, assigner, converter, interceptor);
			} else {
				return new DynamicBatchTunnelSink<>(configuration, odpsConf, tableIdentifier, assigner, converter, interceptor);
			}
		} else {
			// The static partition set by withStaticPartition is passed on here. Neither
			// exactly-once sink receives the assigner or the interceptor.
			if (useArrowWriter) {
				throwUpsertNotSupportException("Arrow writer");
				return new OdpsArrowSink<>(configuration, odpsConf, tableIdentifier, partition);
			} else {
				return new OdpsRecordSink<>(configuration, odpsConf, tableIdentifier, partition, converter);
			}
		}
	}

	private void throwUpsertNotSupportException(String msg) {
		// The comparison ignores case, so UPSERT and Upsert also throw. Any other operation
		// returns normally and build() continues.
		if (configuration.getString(OdpsOptions.SINK_OPERATION).equalsIgnoreCase("upsert")) {
			throw new IllegalArgumentException(msg + " does not support upsert operation");
		}
	}
}
