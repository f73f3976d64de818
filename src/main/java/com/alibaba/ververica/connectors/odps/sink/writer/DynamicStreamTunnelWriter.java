package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;

/**
 * Writes each row through a streaming tunnel session of the partition its values name. Every flush makes the
 * buffered rows visible (at least once); there is no commit step.
 */
public class DynamicStreamTunnelWriter extends PartitionedWriter<DynamicStreamTunnelWriter.Stream> {

	public DynamicStreamTunnelWriter(
			String[] fieldNames,
			int dynamicPartitionLimit,
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			String partition,
			String zorderStrs,
			int slotNum,
			int numFlushThreads,
			int retryTimes,
			int sleepMillis) {
		super(fieldNames, dynamicPartitionLimit, flushOption, odpsConf, table, compressOption, partition,
				numFlushThreads, retryTimes, sleepMillis);
	}

	/** A session and its record pack. */
	static class Stream {
		TableTunnel.StreamUploadSession session;
		TableTunnel.StreamRecordPack pack;
	}

	@Override
	Stream openTarget(String partitionSpec) throws Exception {
		Stream stream = new Stream();
		stream.session = uploadSessionProvider.createStreamUploadSession(
				odpsConf.getProject(), odpsConf.getSchema(), table, partitionSpec);
		stream.pack = stream.session.newRecordPack(compressOption.createCompressOption());
		return stream;
	}

	@Override
	Record newRecord(Stream stream) {
		return stream.session.newRecord();
	}

	@Override
	void append(Stream stream, Record record, boolean delete) throws Exception {
		stream.pack.append(record);
	}

	@Override
	void flush(Stream stream, boolean commit) throws Exception {
		if (stream.pack.getRecordCount() > 0) {
			stream.pack.flush();
		}
	}
}
