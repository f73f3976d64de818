/*
 * Sink function over OdpsDynamicOutputFormat that keeps a typed reference to it, so that finish
 * can forward to the format's finish and flush buffered data when input ends.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;

import org.apache.flink.table.data.RowData;

/**
 * OutputFormatSinkFunction for Odps.
 */
public class OdpsOutputFormatSinkFunction extends OutputFormatSinkFunction<RowData> {
	private final OdpsDynamicOutputFormat odpsOutputFormat;

	public OdpsOutputFormatSinkFunction(OdpsDynamicOutputFormat odpsOutputFormat) {
		super(odpsOutputFormat);
		this.odpsOutputFormat = odpsOutputFormat;
	}

	@Override
	public void finish() throws Exception {
		odpsOutputFormat.finish();
	}
}
