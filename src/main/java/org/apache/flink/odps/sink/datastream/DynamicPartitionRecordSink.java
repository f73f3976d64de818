/*
 * Converts each incoming value into an ODPS Record and hands it, with its partition spec, to the
 * subclass's invoke.
 */
package org.apache.flink.odps.sink.datastream;

import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.table.TableIdentifier;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.odps.sink.common.DefaultOdpsRecordConverter;
import org.apache.flink.odps.sink.common.OdpsRecordConverter;
import org.apache.flink.odps.sink.partition.PartitionAssigner;
import org.apache.flink.odps.util.OdpsConf;

/**
 * A record-based implementation of {@link DynamicPartitionSink}.
 */
public abstract class DynamicPartitionRecordSink<T> extends DynamicPartitionSink<T> {

	protected OdpsRecordConverter<T> recordConverter;

	protected DynamicPartitionRecordSink(Configuration config, OdpsConf odpsConf, TableIdentifier identifier, PartitionAssigner<T> partitionAssigner, OdpsRecordConverter<T> recordConverter, SinkInterceptor interceptor) {
		super(config, odpsConf, identifier, partitionAssigner, interceptor);
		// A null converter falls back to DefaultOdpsRecordConverter, so recordConverter is never
		// null after construction.
		if (recordConverter == null) {
			this.recordConverter = new DefaultOdpsRecordConverter<>();
		} else {
			this.recordConverter = recordConverter;
		}
	}

	public abstract void invoke(String partition, Record record) throws Exception;

	@Override
	public void doWrite(String partition, T value) throws Exception {
		// Values that are already Records skip conversion.
		if (value instanceof Record) {
			invoke(partition, (Record) value);
		} else {
			ArrayRecord record = recordConverter.convert(value);
			// If the one-argument convert returns null, the converter is asked to fill a fresh
			// ArrayRecord built from the table schema loaded in open.
			if (record == null) {
				record = new ArrayRecord(tableSchema);
				recordConverter.convert(value, record);
			}
			invoke(partition, record);
		}
	}
}
