package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.common.util.RetryUtils;
import com.aliyun.odps.tunnel.TableTunnel;

/**
 * Opens the tunnel sessions of the writers. A session is of the table, or of a partition ("k=v,...", created if
 * missing); creating it is tried up to retryTimes times with sleepMillis between the attempts.
 */
public class UploadSessionProvider {
	private final TableTunnel tunnel;
	private final int retryTimes;
	private final int sleepMillis;

	private UploadSessionProvider(TableTunnel tunnel, int retryTimes, int sleepMillis) {
		this.tunnel = tunnel;
		this.retryTimes = retryTimes;
		this.sleepMillis = sleepMillis;
	}

	public static UploadSessionProvider of(TableTunnel tunnel, int retryTimes, int sleepMillis) {
		return new UploadSessionProvider(tunnel, retryTimes, sleepMillis);
	}

	public TableTunnel.UploadSession createUploadSession(String project, String schema, String table,
			String partition) throws Exception {
		return build(tunnel.buildUploadSession(project, table), schema, partition);
	}

	public TableTunnel.StreamUploadSession createStreamUploadSession(String project, String schema, String table,
			String partition) throws Exception {
		return build(tunnel.buildStreamUploadSession(project, table), schema, partition);
	}

	public TableTunnel.UpsertSession createUpsertSession(String project, String schema, String table,
			String partition) throws Exception {
		return build(tunnel.buildUpsertSession(project, table), schema, partition);
	}

	private <S> S build(TableTunnel.SessionBuilder<S> builder, String schema, String partition) throws Exception {
		builder.setSchemaName(schema).setPartitionSpec(partition).setCreatePartition(true);
		return RetryUtils.executeWithRetry(builder::build, Math.max(0, retryTimes - 1), sleepMillis, true);
	}
}
