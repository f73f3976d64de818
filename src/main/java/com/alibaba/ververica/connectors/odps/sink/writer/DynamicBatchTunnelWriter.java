package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;

import java.util.stream.LongStream;

/**
 * Writes each row through a batch upload session of the partition its values name. flush(false) uploads the
 * current block; flush(true) also commits the session, which makes its rows visible.
 */
public class DynamicBatchTunnelWriter extends PartitionedWriter<DynamicBatchTunnelWriter.Upload> {

	public DynamicBatchTunnelWriter(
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
		super(fieldNames, dynamicPartitionLimit, flushOption, odpsConf, table, compressOption, partition,
				numFlushThreads, retryTimes, sleepMillis);
	}

	/** A session, its open block writer and the number of blocks uploaded so far (ids 0, 1, ...). */
	static class Upload {
		TableTunnel.UploadSession session;
		RecordWriter writer;
		long blocks;
	}

	@Override
	Upload openTarget(String partitionSpec) throws Exception {
		Upload upload = new Upload();
		upload.session = uploadSessionProvider.createUploadSession(
				odpsConf.getProject(), odpsConf.getSchema(), table, partitionSpec);
		return upload;
	}

	@Override
	Record newRecord(Upload upload) {
		return upload.session.newRecord();
	}

	@Override
	void append(Upload upload, Record record, boolean delete) throws Exception {
		if (upload.writer == null) {
			upload.writer = upload.session.openRecordWriter(upload.blocks, compressOption.createCompressOption());
		}
		upload.writer.write(record);
	}

	@Override
	void flush(Upload upload, boolean commit) throws Exception {
		if (upload.writer != null) {
			upload.writer.close();
			upload.blocks++;
			upload.writer = null;
		}
		if (commit) {
			upload.session.commit(LongStream.range(0, upload.blocks).boxed().toArray(Long[]::new));
		}
	}
}
