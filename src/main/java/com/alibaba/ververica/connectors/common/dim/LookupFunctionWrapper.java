/*
 * Adapts a flat-map fetcher to Flink's LookupFunction: each lookup runs the fetcher on the key row
 * and gathers what it emits into a new list. Only a DimJoinFetcher gets the function context, an
 * open with an empty configuration and a close; any other fetcher is called with no lifecycle.
 */
package com.alibaba.ververica.connectors.common.dim;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.flink.api.common.functions.FlatMapFunction;
import org.apache.flink.api.common.functions.util.ListCollector;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.functions.LookupFunction;

/** The lookup function the planner calls with the key values; the fetcher emits the matches. */
public class LookupFunctionWrapper extends LookupFunction {

    private static final long serialVersionUID = 1L;

    private final FlatMapFunction<RowData, RowData> fetcher;

    public LookupFunctionWrapper(FlatMapFunction<RowData, RowData> fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void open(FunctionContext context) throws Exception {
        // The context is set before open so it is already there while open and openConnection run.
        if (fetcher instanceof DimJoinFetcher) {
            ((DimJoinFetcher<?>) fetcher).setRuntimeContext(context);
            ((DimJoinFetcher<?>) fetcher).open(new Configuration());
        }
    }

    @Override
    public Collection<RowData> lookup(RowData keyRow) throws IOException {
        List<RowData> rows = new ArrayList<>();
        // lookup may only throw IOException, so other checked exceptions are wrapped in one, while
        // IOExceptions and runtime exceptions pass through unchanged.
        try {
            fetcher.flatMap(keyRow, new ListCollector<>(rows));
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        // No match gives an empty list, never null.
        return rows;
    }

    @Override
    public void close() throws Exception {
        if (fetcher instanceof DimJoinFetcher) {
            ((DimJoinFetcher<?>) fetcher).close();
        }
    }
}
