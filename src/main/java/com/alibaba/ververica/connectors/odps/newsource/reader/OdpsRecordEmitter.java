package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.aliyun.odps.data.Record;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.groups.SourceReaderMetricGroup;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;

/** Converts the records of a batch to rows and moves the split's cursor past each emitted row. */
public class OdpsRecordEmitter implements RecordEmitter<RichOdpsRecords, RowData, OdpsSourceSplitState> {

    private final ODPSColumn[] selectedColumns;
    private final OdpsDataConverter[] columnDataConverters;
    private final Counter numRecordsIn;

    public OdpsRecordEmitter(
            ODPSColumn[] selectedColumns,
            OdpsDataConverter[] columnDataConverters,
            SourceReaderMetricGroup metricGroup) {
        this.selectedColumns = selectedColumns;
        this.columnDataConverters = columnDataConverters;
        this.numRecordsIn = metricGroup.getIOMetricGroup().getNumRecordsInCounter();
    }

    @Override
    public void emitRecord(
            RichOdpsRecords element, SourceOutput<RowData> output, OdpsSourceSplitState splitState) {
        for (Record record : element.getRecords()) {
            // A new row per record, as downstream operators may keep it.
            output.collect(ODPSRecordConverter.toInternal(
                    record, element.getPartitionSpec(), selectedColumns,
                    new GenericRowData(selectedColumns.length), columnDataConverters).f0);
            splitState.advanceCursor();
        }
        // The base reader counted the batch as one record; count the rest of its rows.
        numRecordsIn.inc(element.getRecords().size() - 1);
    }
}
