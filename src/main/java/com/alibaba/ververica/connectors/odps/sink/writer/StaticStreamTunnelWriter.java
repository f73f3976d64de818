package com.alibaba.ververica.connectors.odps.sink.writer;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;

/**
 * Writes all rows through a streaming tunnel session of one fixed partition (or of the table); visible on flush.
 */
public class StaticStreamTunnelWriter extends DynamicStreamTunnelWriter {

	public StaticStreamTunnelWriter(
			String partition,
			String zorderStrs,
			FlushOption flushOption,
			OdpsConf odpsConf,
			String table,
			OdpsCompressOption compressOption,
			int slotNum,
			int numFlushThreads,
			int retryTimes,
			int sleepMillis) {
		super(null, 1, flushOption, odpsConf, table, compressOption, partition, zorderStrs, slotNum,
				numFlushThreads, retryTimes, sleepMillis);
	}
}
