/*
 * Holds the ODPS configuration, table name, projected columns, their converters and the produced
 * row type shared by ODPS stream sources built on AbstractParallelSource. initOperator opens a
 * table tunnel from the configuration. createInputSplitsForCurrentSubTask turns the split indexes
 * that SourceUtils.modAssign picks for this subtask into GenericInputSplits. getProducedType
 * returns the type info given to the constructor unchanged.
 */
package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.common.source.AbstractParallelSource;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.tunnel.TableTunnel;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.table.data.RowData;
import org.apache.flink.util.Preconditions;

/**
 * Base class holding some constructor specific parameter of various concrete ODPS input format.
 */
public abstract class BaseODPSStreamSource extends AbstractParallelSource<RowData, Tuple3<String[], String, Long>> {
    protected ODPSColumn[] selectedColumns;
    protected OdpsDataConverter<?, ?, ?>[] columnDataConverters;
    protected TypeInformation<RowData> rowDataTypeInfo;
    protected final OdpsConf odpsConf;
    protected transient TableTunnel tunnel;

    protected transient int maxParallelism;

    protected final long retryTimes;
    protected final String tableName;

    protected final long sleepTimeMs;

    public BaseODPSStreamSource(
            OdpsConf odpsConf,
            String tableName,
            ODPSColumn[] selectedColumns,
            OdpsDataConverter<?, ?, ?>[] columnDataConverters,
            TypeInformation<RowData> rowDataTypeInfo,
            long sleepTimeMs,
            long retryTimes) {
        // Only the configuration is checked here; the table name, columns, converters and type
        // info are stored as given, even if null.
        Preconditions.checkNotNull(odpsConf, "ODPS configuration can not be null.");
        this.odpsConf = odpsConf;

        this.tableName = tableName;

        this.selectedColumns = selectedColumns;
        this.columnDataConverters = columnDataConverters;
        this.rowDataTypeInfo = rowDataTypeInfo;
        setInitInputSplitInMaster(false);

        this.sleepTimeMs = sleepTimeMs;
        this.retryTimes = retryTimes;
    }

    @Override
    public void initOperator(Configuration config) throws IOException {
        // The tunnel is transient, so it is built here on the running task rather than being
        // serialized with the source.
        this.tunnel = OdpsUtils.createTableTunnel(odpsConf);
    }

    @Override
    public List<String> getPartitionList() throws Exception {
        return null;
    }


    @Override
    public InputSplit[] createInputSplitsForCurrentSubTask(int numberOfParallelSubTasks, int indexOfThisSubTask)
            throws IOException {
        // The total split count comes from the runtime context's parallelism, not from the
        // numberOfParallelSubTasks argument, and the field is overwritten on every call.
        maxParallelism = this.getRuntimeContext().getNumberOfParallelSubtasks();
        List<Integer> assignedSplits = SourceUtils.modAssign(
                this.toString(), numberOfParallelSubTasks, indexOfThisSubTask, maxParallelism);

        // One split per assigned index; if modAssign assigns nothing to this subtask, it gets an
        // empty array.
        InputSplit[] result = new InputSplit[assignedSplits.size()];
        for (int i = 0; i < result.length; i++) {
            // Each split carries its assigned index as the split number and maxParallelism as the
            // total count; for example, index 2 of parallelism 4 becomes split 2 of 4.
            result[i] = new GenericInputSplit(assignedSplits.get(i), maxParallelism);
        }
        return result;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return rowDataTypeInfo;
    }
}
