/*
 * Drives an OutputFormat as a checkpointed sink: open hands the runtime context to a rich format,
 * configures it with an empty configuration and opens it for this subtask, and each record goes
 * straight to writeRecord. Snapshots and finish call sync on a Syncable format; close closes the
 * format at most once, and only if open got as far as opening it.
 */
package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink function driving an {@link OutputFormat}. A {@link Syncable} format is synced at every checkpoint and when
 * the input ends, so written rows are committed at least once.
 */
public class OutputFormatSinkFunction<T> extends RichSinkFunction<T> implements CheckpointedFunction {
	private static final Logger LOG = LoggerFactory.getLogger(OutputFormatSinkFunction.class);

	private final OutputFormat<T> format;
	private transient boolean opened;

	public OutputFormatSinkFunction(OutputFormat<T> format) {
		this.format = format;
	}

	@Override
	public void open(OpenContext openContext) throws Exception {
		RuntimeContext context = getRuntimeContext();
		if (format instanceof RichOutputFormat) {
			((RichOutputFormat<T>) format).setRuntimeContext(context);
		}
		format.configure(new Configuration());
		format.open(context.getTaskInfo().getIndexOfThisSubtask(), context.getTaskInfo().getNumberOfParallelSubtasks());
		// Set only after format.open returns, so if open throws, close does not close the format.
		opened = true;
		if (format instanceof HasRetryTimeout) {
			LOG.info("Output format retries a flush for up to {} ms.", ((HasRetryTimeout) format).getRetryTimeout());
		}
	}

	@Override
	public void invoke(T value, Context context) throws Exception {
		format.writeRecord(value);
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		// Flushing before the snapshot completes ties every record written so far to this
		// checkpoint; if sync throws, the checkpoint fails.
		sync();
	}

	@Override
	public void initializeState(FunctionInitializationContext context) {
	}

	@Override
	public void finish() throws Exception {
		sync();
	}

	@Override
	public void close() throws Exception {
		// No sync here: close also runs on failure and cancel.
		if (opened) {
			// Cleared before format.close so a second close call does nothing, even if the first
			// one threw.
			opened = false;
			format.close();
		}
	}

	private void sync() throws Exception {
		if (format instanceof Syncable) {
			((Syncable) format).sync();
		}
	}
}
