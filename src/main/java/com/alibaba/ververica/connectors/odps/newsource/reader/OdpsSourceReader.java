package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.table.data.RowData;

/**
 * Reader of {@link OdpsSourceSplit}s that asks for one split at start and one more after each
 * finished split. E is what the split reader fetches: {@link RichOdpsRecords} on the tunnel path.
 */
public class OdpsSourceReader<E>
        extends SingleThreadMultiplexSourceReaderBase<E, RowData, OdpsSourceSplit, OdpsSourceSplitState> {

    public OdpsSourceReader(
            Supplier<SplitReader<E, OdpsSourceSplit>> splitReaderSupplier,
            RecordEmitter<E, RowData, OdpsSourceSplitState> recordEmitter,
            Configuration config,
            SourceReaderContext context) {
        super(splitReaderSupplier, recordEmitter, config, context);
    }

    @Override
    public void start() {
        // Restored splits are added before start.
        if (getNumberOfCurrentlyAssignedSplits() == 0) {
            context.sendSplitRequest();
        }
    }

    @Override
    protected void onSplitFinished(Map<String, OdpsSourceSplitState> finishedSplitIds) {
        context.sendSplitRequest();
    }

    @Override
    protected OdpsSourceSplitState initializedState(OdpsSourceSplit split) {
        return new OdpsSourceSplitState(split);
    }

    @Override
    protected OdpsSourceSplit toSplitType(String splitId, OdpsSourceSplitState splitState) {
        return splitState.toSourceSplit();
    }
}
