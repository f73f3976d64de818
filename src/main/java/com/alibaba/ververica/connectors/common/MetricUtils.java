/*
 * Registers a connector's send metrics on the runtime context's metric group: a record meter, a
 * byte meter under a connector/<type> subgroup, and a gauge for the current send time.
 */
package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;
import org.apache.flink.metrics.MetricGroup;

/**
 * Registers the sink metrics of a connector. The names differ from the operator's own numRecordsOut/numBytesOut.
 */
public class MetricUtils {

	public static Meter registerNumRecordsOutRate(RuntimeContext context) {
		return meter(context.getMetricGroup(), "numRecordsSend");
	}

	public static Meter registerNumBytesOutRate(RuntimeContext context, String connectorType) {
		return meter(context.getMetricGroup().addGroup("connector", connectorType), "numBytesSend");
	}

	public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
		return context.getMetricGroup().gauge("currentSendTime", new SimpleGauge());
	}

	private static Meter meter(MetricGroup group, String name) {
		// Registers a counter under the plain name and a meter named name plus PerSecond that
		// views it, e.g. numRecordsSend and numRecordsSendPerSecond.
		return group.meter(name + "PerSecond", new MeterView(group.counter(name)));
	}
}
