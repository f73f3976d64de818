/*
 * Holds the reading configuration shared by the batch and streaming ODPS sources and builds the
 * reader side that both use. createReader joins two parts inside an OdpsSourceReader: a supplier
 * of OdpsSourceSplitReader, which fetches RichOdpsRecords for assigned splits, and an
 * OdpsRecordEmitter, which turns those records into RowData using the selected columns and their
 * converters. Subclasses add boundedness, the split enumerator and its checkpoint serializer. The
 * split type and its serializer are fixed here, so every subclass shares them.
 */
package com.alibaba.ververica.connectors.odps.newsource;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsModifiedTableOption;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsRecordEmitter;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSourceReader;
import com.alibaba.ververica.connectors.odps.newsource.reader.OdpsSourceSplitReader;
import com.alibaba.ververica.connectors.odps.newsource.reader.RichOdpsRecords;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;

import java.util.function.Supplier;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.SourceReaderOptions;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;

/**
 * Base implementation of {@link Source}. The sub implementations for {@link
 * OdpsSourceBase} will
 * decide whether they are a bounded source or unbounded source.
 */
public abstract class OdpsSourceBase<CheckpointT>
        implements Source<RowData, OdpsSourceSplit, CheckpointT>, ResultTypeQueryable<RowData> {

    // --------------------------------- source open config ---------------------------
    protected final OdpsConf odpsConf;
    /**
     * Protected, like odpsConf, because subclasses pass both to their enumerators; the other
     * settings are private and are used only by createReader and getProducedType.
     */
    protected final String odpsTable;
    private final TypeInformation<RowData> producedTypeInfo;
    /**
     * The selected columns go to both the split reader and the emitter, while the converters go
     * only to the emitter; both arrays are stored by reference, not copied.
     */
    private final ODPSColumn[] selectedColumns;
    private final OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    private final OdpsCompressOption compressOption;
    private final long fetchCount;
    private final long retryTimes;
    private final long sleepTimesMs;
    private final OdpsModifiedTableOption modifiedTableOption;

    public OdpsSourceBase(
            OdpsConf config,
            String odpsTable,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            TypeInformation<RowData> producedTypeInfo,
            OdpsCompressOption compressOption,
            long fetchCount,
            long retryTimes,
            long sleepTimesMs,
            OdpsModifiedTableOption modifiedTableOption) {
        this.odpsConf = config;
        this.odpsTable = odpsTable;
        this.producedTypeInfo = producedTypeInfo;
        this.selectedColumns = selectedColumns;
        this.columnDataConverters = columnDataConverters;
        this.compressOption = compressOption;
        this.fetchCount = fetchCount;
        this.retryTimes = retryTimes;
        this.sleepTimesMs = sleepTimesMs;
        this.modifiedTableOption = modifiedTableOption;
    }

    @Override
    public SourceReader<RowData, OdpsSourceSplit> createReader(SourceReaderContext readerContext)
            throws Exception {
        // A supplier rather than a single instance: the base reader may call it whenever it needs
        // a split reader, and each call builds a fresh OdpsSourceSplitReader from the same
        // captured settings.
        Supplier<SplitReader<RichOdpsRecords, OdpsSourceSplit>> splitReaderSupplier =
                () ->
                        new OdpsSourceSplitReader(
                                odpsConf,
                                odpsTable,
                                selectedColumns,
                                compressOption,
                                retryTimes,
                                sleepTimesMs,
                                fetchCount,
                                modifiedTableOption);
        OdpsRecordEmitter recordEmitter =
                new OdpsRecordEmitter(
                        selectedColumns,
                        columnDataConverters,
                        readerContext.metricGroup());
        // The base reader counts one record per fetched batch; the emitter receives the metric
        // group so it can count the rest of each batch's records.
        Configuration sourceConfig = readerContext.getConfiguration().clone();
        // Hands the reader the cloned copy of the task configuration made just above, so changes
        // made inside the reader leave the context's own Configuration untouched.
        return new OdpsSourceReader(
                splitReaderSupplier, recordEmitter, sourceConfig, readerContext);
    }

    @Override
    public SimpleVersionedSerializer<OdpsSourceSplit> getSplitSerializer() {
        // Splits are serialized the same way for every subclass, because the split type is fixed
        // in this class.
        return new OdpsSourceSplitSerializer();
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        // Returns the row type the caller gave at construction; it is not derived here from the
        // selected columns.
        return producedTypeInfo;
    }
}
