/*
 * Chooses one of five OdpsWriter implementations from the options. Upsert mode takes precedence;
 * otherwise the partition text decides between static and dynamic writers, and useStreamTunnel
 * decides between the stream and batch tunnel. In upsert mode, checkUpsertCompressOption first
 * swaps an unsupported compression algorithm for ZLIB. Each writer receives only the settings its
 * constructor takes.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.sink.writer.DynamicBatchTunnelWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.DynamicStreamTunnelWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.DynamicUpsertTunnelWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.FlushOption;
import com.alibaba.ververica.connectors.odps.sink.writer.OdpsWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.StaticBatchTunnelWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.StaticStreamTunnelWriter;

import java.util.Collections;
import java.util.List;

import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Factory for creating {@link OdpsWriter}, the writer to ODPS. */
public class OdpsWriterFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsWriterFactory.class);

	public static OdpsWriter createODPSWriter(
		String[] fieldNames,
		int dynamicPartitionLimit,
		FlushOption flushOption,
		OdpsConf odpsConf,
		String table,
		OdpsCompressOption compressOption,
		String partition,
		String zorderStrs,
		boolean useStreamTunnel,
		boolean enableUpsert,
		boolean upsertAsyncCommit,
		int slotNum,
		int numFlushThreads,
		int retryTimes,
		int sleepMillis,
		long upsertCommitTimeout) {
		// With upsert on, the partition text and useStreamTunnel play no part in the choice, and
		// zorderStrs is not passed on.
		if (enableUpsert) {
			return new DynamicUpsertTunnelWriter(
				fieldNames,
				dynamicPartitionLimit,
				flushOption,
				odpsConf,
				table,
				checkUpsertCompressOption(compressOption),
				partition,
				slotNum,
				numFlushThreads,
				retryTimes,
				sleepMillis,
				upsertAsyncCommit,
				upsertCommitTimeout);
		} else {
			// An empty partition or one holding "=", such as "pt=a", selects a static writer; a
			// bare column list such as "pt" selects a dynamic writer, which also gets fieldNames
			// and dynamicPartitionLimit. The static batch writer takes neither zorderStrs, slotNum
			// nor numFlushThreads.
			if (StringUtils.isNullOrWhitespaceOnly(partition) || partition.contains("=")) {
				return useStreamTunnel ?
						new StaticStreamTunnelWriter(
								partition,
								zorderStrs,
								flushOption,
								odpsConf,
								table,
								compressOption,
								slotNum,
								numFlushThreads,
								retryTimes,
								sleepMillis) :
						new StaticBatchTunnelWriter(
								flushOption,
								odpsConf,
								table,
								compressOption,
								partition,
								retryTimes,
								sleepMillis);
			} else {
				// Of the two dynamic writers, only the stream writer receives zorderStrs and
				// slotNum.
				return useStreamTunnel ?
						new DynamicStreamTunnelWriter(
								fieldNames,
								dynamicPartitionLimit,
								flushOption,
								odpsConf,
								table,
								compressOption,
								partition,
								zorderStrs,
								slotNum,
								numFlushThreads,
								retryTimes,
								sleepMillis) :
						new DynamicBatchTunnelWriter(
								fieldNames,
								dynamicPartitionLimit,
								flushOption,
								odpsConf,
								table,
								compressOption,
								partition,
								numFlushThreads,
								retryTimes,
								sleepMillis);
			}
		}
	}

	/**
	 * Compression algorithms that upsert mode replaces; SNAPPY is the only entry.
	 */
	private static final List<OdpsCompressOption.Algorithm> upsertUnsupportedAlgorithms =
			Collections.singletonList(OdpsCompressOption.Algorithm.SNAPPY);

	/**
	 * For an algorithm in the list, returns a new option with ZLIB that keeps the given level and
	 * strategy, so SNAPPY at some level becomes ZLIB at that same level. Any other option is
	 * returned as the same instance.
	 */
	public static OdpsCompressOption checkUpsertCompressOption(OdpsCompressOption compressOption) {
		if (upsertUnsupportedAlgorithms.contains(compressOption.getAlgorithm())) {
			LOGGER.warn("ODPS compress option \"{}\" is not supported in upsert mode, fallback to \"ZLIB\"",
				compressOption.getAlgorithm().toString());
			return new OdpsCompressOption(OdpsCompressOption.Algorithm.ZLIB, compressOption.getLevel(),
				compressOption.getStrategy());
		} else {
			return compressOption;
		}
	}
}
