/*
 * Reads an ODPS table as a stream: the constructor passes connection, column, type and retry
 * settings to BaseODPSStreamSource and keeps the partition list and compression option itself, and
 * createReader combines both sets into an ODPSStreamRecordReader.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.BaseODPSStreamSource;
import com.alibaba.ververica.connectors.odps.source.reader.ODPSStreamRecordReader;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;

/**
 * An ODPS stream source.
 */
public class ODPSStreamSource extends BaseODPSStreamSource {

	/**
	 * Partition specs handed as-is to every reader this source creates.
	 */
	private final List<String> partitions;

	private final OdpsCompressOption compressOption;

	public ODPSStreamSource(
		OdpsConf odpsConf,
		String tableName,
		ODPSColumn[] selectedColumns,
		OdpsDataConverter<?, ?, ?>[] columnDataConverters,
		List<String> partitions,
		OdpsCompressOption compressOption,
		TypeInformation<RowData> rowDataTypeInfo,
		long sleepTimeMs,
		long retryTimes) {
		super(odpsConf, tableName, selectedColumns, columnDataConverters, rowDataTypeInfo, sleepTimeMs, retryTimes);
		this.partitions = partitions;
		this.compressOption = compressOption;
	}

	@Override
	public RecordReader<RowData, Tuple3<String[], String, Long>> createReader(Configuration config) throws IOException {
		// Each call returns a new reader that shares the inherited tunnel and odpsConf with this
		// source, while partitions and compressOption are the values stored by the constructor.
		return new ODPSStreamRecordReader(
			tunnel,
			odpsConf,
			tableName,
			selectedColumns,
			columnDataConverters,
			partitions,
			compressOption,
			sleepTimeMs,
			retryTimes);
	}
}
