package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;

/**
 * Writes all rows through a batch upload session of one fixed partition (or of the table), committed on flush(true).
 */
public class StaticBatchTunnelWriter extends DynamicBatchTunnelWriter {

	public StaticBatchTunnelWriter(
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			String partition,
			int retryTimes,
			int sleepMillis) {
		super(null, 1, flushOption, odpsConf, table, compressOption, partition, 1, retryTimes, sleepMillis);
	}
}
