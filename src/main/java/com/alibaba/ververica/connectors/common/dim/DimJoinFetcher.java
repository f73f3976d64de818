package com.alibaba.ververica.connectors.common.dim;

import com.alibaba.ververica.connectors.common.dim.cache.AllCacheHandler;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.dim.reload.CacheAllReloadConf;
import com.alibaba.ververica.connectors.common.dim.reload.SerializableRunnable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.connector.source.KeyGroupPruner;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.logical.RowType;

/**
 * Base of dimension table fetchers with an ALL cache: the whole table is loaded when opened and
 * reloaded every cache TTL by the registered runner on a background thread.
 *
 * @param <V> value kept per key in the cache.
 */
public abstract class DimJoinFetcher<V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sqlTableName;
    private final RowType rowType;
    protected final CacheStrategy cacheStrategy;
    /** Restricts the cache to this subtask's key groups; null unless the planner hands one in. */
    protected final KeyGroupPruner<RowData> cachePartitioner;
    /** Reads the key fields from a lookup key row (in lookup key order) and from a dim row. */
    private final RowData.FieldGetter[] keyRowGetters;
    private final RowData.FieldGetter[] dimRowGetters;

    protected CacheAllReloadConf reloadConf;
    private SerializableRunnable reloadRunner;

    protected transient AllCacheHandler<V> allCacheHandler;
    protected transient TypeSerializer<RowData> cacheRowSer;
    private transient FunctionContext context;
    private transient ScheduledExecutorService reloadExecutor;

    public DimJoinFetcher(String sqlTableName, RowType rowType, String[] lookupKeys,
                          CacheStrategy cacheStrategy, KeyGroupPruner<RowData> cachePartitioner) {
        this.sqlTableName = sqlTableName;
        this.rowType = rowType;
        this.cacheStrategy = cacheStrategy;
        this.cachePartitioner = cachePartitioner;
        this.keyRowGetters = new RowData.FieldGetter[lookupKeys.length];
        this.dimRowGetters = new RowData.FieldGetter[lookupKeys.length];
        for (int i = 0; i < lookupKeys.length; i++) {
            int pos = rowType.getFieldIndex(lookupKeys[i]);
            keyRowGetters[i] = RowData.createFieldGetter(rowType.getTypeAt(pos), i);
            dimRowGetters[i] = RowData.createFieldGetter(rowType.getTypeAt(pos), pos);
        }
    }

    protected void setAllCacheReloadRunner(SerializableRunnable runner, CacheAllReloadConf conf) {
        this.reloadRunner = runner;
        this.reloadConf = conf;
    }

    /** Set by {@link LookupFunctionWrapper} before open; gives the metric group. */
    public void setRuntimeContext(FunctionContext context) {
        this.context = context;
    }

    public FunctionContext getRuntimeContext() {
        return context;
    }

    /** Starts the first load without waiting for it (lookups wait), then a reload every TTL. */
    public void open(Configuration parameters) throws Exception {
        cacheRowSer = new RowDataSerializer(rowType);
        allCacheHandler = new AllCacheHandler<>();
        openConnection(parameters);
        reloadExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "dim-cache-reload-" + sqlTableName);
            t.setDaemon(true);
            return t;
        });
        reloadExecutor.scheduleWithFixedDelay(reloadRunner, 0, reloadConf.ttlMs, TimeUnit.MILLISECONDS);
    }

    public void close() throws Exception {
        if (reloadExecutor != null) {
            reloadExecutor.shutdownNow();
        }
        closeConnection();
    }

    public abstract void openConnection(Configuration parameters);

    public abstract void closeConnection();

    public abstract boolean hasPrimaryKey();

    /** Cache key of a lookup key row, null if a key is null. */
    protected Object getSourceKey(RowData keyRow) {
        return key(keyRow, keyRowGetters);
    }

    /** Cache key of a row of the dimension table, in the form {@link #getSourceKey} builds. */
    protected Object prepareCacheKey(RowData dimRow) {
        return key(dimRow, dimRowGetters);
    }

    private static Object key(RowData row, RowData.FieldGetter[] getters) {
        Object[] values = new Object[getters.length];
        for (int i = 0; i < getters.length; i++) {
            values[i] = getters[i].getFieldOrNull(row);
            if (values[i] == null) {
                return null;
            }
        }
        return values.length == 1 ? values[0] : Arrays.asList(values);
    }
}
