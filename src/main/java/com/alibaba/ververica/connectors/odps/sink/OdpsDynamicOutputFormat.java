/*
 * Writes Flink RowData rows into an ODPS table. The constructor reads every connector option,
 * checks the flush thread limits, loads the ODPS table schema and builds one converter per column,
 * all before the format is shipped to tasks. open then creates the writer chosen by
 * OdpsWriterFactory and registers metrics. writeRecord turns each kept row into an ODPS Record for
 * its partition and hands it to that writer. sync and finish force a flush, and close closes the
 * writer. odpsWriter is transient and null until open, so open must run before any other method
 * that uses it.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.alibaba.ververica.connectors.odps.sink.writer.FlushOption;
import com.alibaba.ververica.connectors.odps.sink.writer.OdpsWriter;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.data.Record;

import java.io.IOException;
import java.time.ZoneId;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.metrics.Meter;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  OutputFormat of Odps.
 */
public class OdpsDynamicOutputFormat extends RichOutputFormat<RowData> implements Syncable, HasRetryTimeout {
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsDynamicOutputFormat.class);

	private final String[] fieldNames;
	private final ODPSTableSchema odpsTableSchema;
	/**
	 * Converters are used both to compute a row's partition key and to fill its Record, so their
	 * order must match fieldNames.
	 */
	private final OdpsDataConverter[] columnDataConverters;
	private final DynamicTableSink.DataStructureConverter converter;

	private final int dynamicPartitionLimit;

	private final FlushOption flushOption;
	private final OdpsConf odpsConf;
	private final String table;
	private final OdpsCompressOption compressOption;
	private final String partition;
	private final String zorderStrs;
	private final boolean useStreamTunnel;
	private final boolean enableUpsert;
	private final boolean upsertAsyncCommit;
	private final int slotNum;
	private final int numFlushThreads;
	private final int retryTimes;
	private final int sleepMillis;
	private final long upsertCommitTimeout;

	/**
	 * These three metrics stay null when open finds no runtime context, and writeRecord checks
	 * each one before use.
	 */
	private Meter outTps;
	private Meter outBps;
	private SimpleGauge latencyGauge;
	/**
	 * Not serialized with the format; each parallel instance builds its own writer in open.
	 */
	private transient OdpsWriter odpsWriter;

	public OdpsDynamicOutputFormat(
			TableSchema tableSchema,
			DynamicTableSink.DataStructureConverter converter,
			ReadableConfig prop,
			ZoneId zoneId) {
		String endPoint = prop.get(OdpsOptions.END_POINT);
		String tunnelEndPoint = prop.get(OdpsOptions.TUNNEL_END_POINT);
		String tableName = prop.get(OdpsOptions.TABLE_NAME);
		String accessID = prop.get(OdpsOptions.ACCESS_ID);
		String accessKey = prop.get(OdpsOptions.ACCESS_KEY);
		String project = prop.get(OdpsOptions.PROJECT_NAME);
		String schema = prop.get(OdpsOptions.SCHEMA_NAME);
		String quotaName = prop.get(OdpsOptions.QUOTA_NAME);
		int dynamicPartitionLimit = prop.get(OdpsOptions.DYNAMIC_PART_LIMIT);
		OdpsConf odpsConf = new OdpsConf(
				accessID, accessKey, endPoint, project, schema, tunnelEndPoint, quotaName);

		String partition = prop.get(OdpsOptions.PARTITION);
		FlushOption flushOption = new FlushOption(
				prop.get(OdpsOptions.BATCH_SIZE),
				prop.get(OdpsOptions.FLUSH_INTERVAL_MS_CONF),
				prop.get(OdpsOptions.FLUSH_RETRY_COUNT),
				prop.get(OdpsOptions.FLUSH_RETRY_INTERVAL));

		String zorderStrs = prop.get(OdpsOptions.ZORDER_COLUMNS);
		boolean useStreamTunnel = prop.get(OdpsOptions.USE_STREAMING_TUNNEL);
		boolean enableUpsert = prop.get(OdpsOptions.ENABLE_UPSERT);
		boolean upsertAsyncCommit = prop.get(OdpsOptions.UPSERT_ASYNC_COMMIT);
		int slotNum = prop.get(OdpsOptions.SLOT_NUM);
		OdpsCompressOption compressOption = new OdpsCompressOption(
				prop.get(OdpsOptions.COMPRESS_ALGORITHM), prop.get(OdpsOptions.COMPRESS_LEVEL),
				prop.get(OdpsOptions.COMPRESS_STRATEGY));
		int numFlushThreads = prop.get(OdpsOptions.NUM_FLUSH_THREADS);
		int maxNumFlushThreads = prop.get(OdpsOptions.MAX_NUM_FLUSH_THREADS);
		// Fails fast with IllegalArgumentException; for example, 8 flush threads against a maximum
		// of 4 is rejected before any schema lookup.
		Preconditions.checkArgument(numFlushThreads <= maxNumFlushThreads,
				OdpsOptions.NUM_FLUSH_THREADS.key() + "(" + numFlushThreads + ") is larger than "
						+ OdpsOptions.MAX_NUM_FLUSH_THREADS.key() + "(" + maxNumFlushThreads + "). If you're sure that "
						+ "you need more threads for flushing, please adjust " + OdpsOptions.MAX_NUM_FLUSH_THREADS.key());
		int retryTimes = prop.get(OdpsOptions.RETRY_TIME);
		int sleepMillis = prop.get(OdpsOptions.SLEEP_MILLIS);
		long upsertCommitTimeout = prop.get(OdpsOptions.UPSERT_COMMIT_TIMEOUT_MS);
		// table schema
		this.odpsTableSchema = OdpsUtils.getOdpsTableSchema(odpsConf, tableName);
		// validateAndGetProjectCols checks the Flink schema against the ODPS schema. The Flink
		// row's logical types and zoneId then decide how each field is converted.
		this.columnDataConverters = OdpsUtils.createColumnConverters(
				OdpsUtils.validateAndGetProjectCols(odpsTableSchema, tableSchema),
				(RowType) tableSchema.toRowDataType().getLogicalType(),
				zoneId);
		this.fieldNames = tableSchema.getFieldNames();

		this.dynamicPartitionLimit = dynamicPartitionLimit;
		this.flushOption = flushOption;
		this.odpsConf = odpsConf;
		this.table = tableName;
		this.compressOption = compressOption;
		this.partition = partition;
		this.zorderStrs = zorderStrs;
		this.useStreamTunnel = useStreamTunnel;
		this.enableUpsert = enableUpsert;
		this.upsertAsyncCommit = upsertAsyncCommit;
		this.slotNum = slotNum;
		this.numFlushThreads = numFlushThreads;
		this.retryTimes = retryTimes;
		this.sleepMillis = sleepMillis;
		this.upsertCommitTimeout = upsertCommitTimeout;

		this.converter = converter;
	}

	@Override
	public void configure(Configuration configuration) {
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		LOGGER.info("Open odps outputFormat:{} / {}.", taskNumber, numTasks);
		this.odpsWriter = OdpsWriterFactory.createODPSWriter(
			fieldNames,
			dynamicPartitionLimit,
			flushOption,
			odpsConf,
			table,
			compressOption,
			partition,
			zorderStrs,
			useStreamTunnel,
			enableUpsert,
			upsertAsyncCommit,
			slotNum,
			numFlushThreads,
			retryTimes,
			sleepMillis,
			upsertCommitTimeout);

		// Any Throwable from opening, Errors included, is logged and rethrown as an IOException.
		try {
			odpsWriter.open();
		} catch (Throwable e) {
			LOGGER.warn("Fail to create odps writer! ", e);
			throw new IOException("Fail to create odps writer! ", e);
		}

		// Metrics are registered only when a runtime context exists.
		RuntimeContext context = getRuntimeContext();
		if (context != null) {
			outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
			outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), "odps");
			latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
		}
	}

	@Override
	public void writeRecord(RowData rowData) throws IOException {
		// A flush failure that the writer has recorded is rethrown here as a RuntimeException
		// before the row is looked at. Because this happens outside the try, it is not wrapped in
		// the IOException below.
		if (odpsWriter.flushError()) {
			throw new RuntimeException(odpsWriter.getFlushException());
		}
		// UPDATE_BEFORE rows are always dropped, and DELETE rows are dropped unless upsert is on.
		// INSERT and UPDATE_AFTER rows always go on to be written.
		if (rowData.getRowKind() == RowKind.UPDATE_BEFORE) {
			return;
		}
		if (rowData.getRowKind() == RowKind.DELETE && !enableUpsert) {
			return;
		}
		// Finding the partition, creating the record and writing it happen as one step for any
		// thread that also synchronizes on this writer.
		synchronized (odpsWriter) {
			// The latency reported below covers conversion plus the write or delete call.
			long start = System.currentTimeMillis();
			try {
				// The partition key comes from the row through the column converters, and the
				// empty record is requested for that same partition.
				String partitionKey = odpsWriter.getPartitionKey(columnDataConverters, rowData);
				Record newEmptyRecord = odpsWriter.getRecord(partitionKey);
				Record record = ODPSRecordConverter
					.toExternal(rowData, newEmptyRecord, fieldNames, odpsTableSchema, columnDataConverters);

				// A DELETE can only reach this point with upsert on; it is routed to delete and
				// every other kind to write.
				if (rowData.getRowKind() == RowKind.DELETE) {
					odpsWriter.delete(partitionKey, record);
				} else {
					odpsWriter.write(partitionKey, record);
				}
				if (outTps != null) {
					outTps.markEvent();
				}
				if (outBps != null) {
					// The byte rate is fed an estimate of the record's size, not the bytes
					// actually sent.
					outBps.markEvent(OdpsUtils.estimateRowSize(record));
				}
				if (latencyGauge != null) {
					latencyGauge.report(System.currentTimeMillis() - start);
				}
			} catch (Throwable e) {
				// The row is converted to an external Row only so the log can show it; the cause
				// is wrapped in an IOException.
				Row row = (Row)converter.toExternal(rowData);
				LOGGER.error("Fail to write record into odps tunnel! Record is " + row, e);
				throw new IOException("Fail to write record into odps tunnel", e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		odpsWriter.close();
	}

	/**
	 * Returns the retry timeout of the underlying writer.
	 */
	@Override
	public long getRetryTimeout() {
		return odpsWriter.getRetryTimeout();
	}

	/**
	 * Flush and commit buffered data.
	 */
	@Override
	public void sync() throws IOException {
		// Makes the same flush(true) call that finish makes.
		odpsWriter.flush(true);
	}

	/**
	 * Flush and commit buffered data when finishing.
	 */
	public void finish() throws IOException {
		// Called from OdpsOutputFormatSinkFunction.finish when input ends, so buffered data is
		// flushed before close.
		LOGGER.info("Flushing & committing writer on finish ...");
		odpsWriter.flush(true);
	}
}
