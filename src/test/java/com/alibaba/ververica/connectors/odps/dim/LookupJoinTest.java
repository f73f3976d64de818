/*
 * Tests lookup-join fetchers by building them the way the table source does and probing them with
 * keys, either inside a one-task streaming job (run) or by direct calls to lookup. setUp fills
 * unpartitioned table d, where key a has two rows and b has one, and table p with partitions ds=1
 * and ds=2. lookup derives a Flink schema, checks it against the warehouse table, builds
 * converters and a cache config with a 300 ms TTL, and wraps a one-to-one fetcher when a primary
 * key is declared or a one-to-many fetcher otherwise. Because wh is static and reassigned in
 * setUp, the function inside run writes into the current test's warehouse.
 */
package com.alibaba.ververica.connectors.odps.dim;

import com.alibaba.ververica.connectors.common.dim.LookupFunctionWrapper;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.Warehouse;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.type.TypeInfoFactory;

import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.common.functions.RichFlatMapFunction;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Lookup joins (L1-L3): the fetchers in LookupFunctionWrapper, probed by key from a Flink job. */
class LookupJoinTest {

    /**
     * Empty blacklist, passed by the tests that block no reload window.
     */
    static final List<Tuple2<Long, Long>> none = Collections.emptyList();
    /**
     * Static so that the anonymous function created in the static run method can reach it; setUp
     * replaces it before every test.
     */
    static Warehouse wh;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        wh = new Warehouse(dir);
        wh.create("d", "k", TypeInfoFactory.STRING, "v", TypeInfoFactory.BIGINT);
        wh.write("d", null, new Object[]{"a", 1L}, new Object[]{"a", 2L}, new Object[]{"b", 3L});
        wh.create("p", "k", TypeInfoFactory.STRING, "v", TypeInfoFactory.BIGINT, "|", "ds");
        wh.write("p", "ds=1", new Object[]{"a", 1L});
        wh.write("p", "ds=2", new Object[]{"a", 2L}, new Object[]{"b", 3L});
    }

    /** The function getLookupRuntimeProvider builds (TTL 300 ms). */
    static LookupFunctionWrapper lookup(String table, boolean pk, String partition, long maxRowCount,
                                        List<Tuple2<Long, Long>> blacklist, String... keys) {
        // k is declared NOT NULL. Only table p gets the ds column, appended after k and v, so its
        // row strings read (k,v,ds).
        TableSchema.Builder b = TableSchema.builder().field("k", DataTypes.STRING().notNull()).field("v", DataTypes.BIGINT());
        if ("p".equals(table)) {
            b.field("ds", DataTypes.STRING());
        }
        if (pk) {
            b.primaryKey("k");
        }
        TableSchema schema = b.build();
        RowType rowType = (RowType) schema.toPhysicalRowDataType().getLogicalType();
        // The declared Flink fields are checked against the warehouse table here, and the column
        // array it returns is what the converters and fetchers are built from.
        ODPSColumn[] cols = OdpsUtils.validateAndGetProjectCols(OdpsUtils.getOdpsTableSchema(wh.conf, table), schema);
        OdpsDataConverter<?, ?, ?>[] conv = OdpsUtils.createColumnConverters(cols, rowType, ZoneId.of("UTC"));
        // The blacklist is a list of (from, to) ranges of longs. compositeKeyAndBlacklist passes
        // (0, Long.MAX_VALUE), which covers every time.
        CacheConfig cache = new CacheConfig(CacheStrategy.all(false, 300), blacklist, -1);
        List<String> parts = partition == null ? Collections.emptyList() : Collections.singletonList(partition);
        // Partitioned mode follows only from a partition being given. For table p the tests pass
        // max_pt(), and the expected rows show it resolving to the newest partition, ds=2.
        boolean partitioned = partition != null;
        OdpsCompressOption compress = new OdpsCompressOption();
        // maxRowCount caps how many rows a load may hold: in partitionedTable, a load of 3 rows
        // against a cap of 2 fails with odpsTableExceedMaxRowCountError.
        return new LookupFunctionWrapper(pk
                ? new One2OneOdpsRowFetcher(table, wh.conf, table, rowType, cols, conv, keys, partitioned, cache, parts,
                        null, maxRowCount, 2, 1, compress)
                : new One2ManyOdpsRowFetcher(table, wh.conf, table, rowType, cols, conv, keys, partitioned, cache, parts,
                        null, maxRowCount, 2, 1, compress));
    }

    /** Probes each key in order; "+" adds row (x, 9) to ds=2 and waits past the TTL. */
    static List<String> run(LookupFunctionWrapper fn, String... keys) throws Exception {
        // Parallelism 1 keeps the keys, including the "+" marker, in their given order within one
        // task, so probes listed after "+" run after its write.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(1);
        return env.fromData(keys).flatMap(new RichFlatMapFunction<String, String>() {
            @Override
            public void open(OpenContext ctx) throws Exception {
                // The wrapper is opened inside the task, so its first cache load happens within
                // the job.
                fn.open(new FunctionContext(getRuntimeContext()));
            }

            @Override
            public void flatMap(String k, Collector<String> out) throws Exception {
                // The 1500 ms sleep is well past the 300 ms TTL, so the next probe sees the
                // reloaded table. The marker itself emits nothing.
                if ("+".equals(k)) {
                    wh.write("p", "ds=2", new Object[]{"x", 9L});
                    Thread.sleep(1500);
                    return;
                }
                // A new collector for each key prefixes every emitted row with the key that found
                // it, for example "a=+I(a,2)". Keys with no match, such as "zz", emit nothing.
                fn.setCollector(new Collector<RowData>() {
                    public void collect(RowData r) {
                        out.collect(k + "=" + r);
                    }

                    public void close() {
                    }
                });
                fn.eval(StringData.fromString(k));
            }

            @Override
            public void close() throws Exception {
                fn.close();
            }
        }).executeAndCollect(100);
    }

    @Test
    void oneRowPerKey() throws Exception {
        // a later row of a key replaces an earlier one
        assertEquals(Arrays.asList("a=+I(a,2)", "b=+I(b,3)"), run(lookup("d", true, null, 10, none, "k"), "a", "zz", "b"));
    }

    /**
     * Without a primary key, both rows for a come back in table order.
     */
    @Test
    void everyRowOfAKey() throws Exception {
        // 3 rows read by readers of at most 2 rows each
        assertEquals(Arrays.asList("a=+I(a,1)", "a=+I(a,2)"), run(lookup("d", false, null, 10, none, "k"), "a", "zz"));
    }

    @Test
    void partitionedTable() throws Exception {
        // Before the "+" marker, x is absent from ds=2, so the first x probe emits nothing. After
        // the write and the wait, the reload makes x=+I(x,9,2) appear. The trailing 2 in every row
        // shows each match came from ds=2.
        assertEquals(Arrays.asList("a=+I(a,2,2)", "x=+I(x,9,2)"),
                run(lookup("p", true, "max_pt()", 10, none, "k"), "a", "x", "+", "x"));

        // ds=2 holds 3 rows now
        Exception e = assertThrows(Exception.class, () -> run(lookup("p", true, "max_pt()", 2, none, "k"), "a"));
        // The expected message is built by the same error factory with table p, partition list
        // [max_pt()] and cap 2, and it is compared with the ConnectorException found anywhere in
        // the cause chain.
        assertEquals(new ConnectorException(ConnectorErrors.INST.odpsTableExceedMaxRowCountError(
                        "p", "[max_pt()]", "2")).getMessage(),
                ExceptionUtils.findThrowable(e, ConnectorException.class).get().getMessage());
    }

    @Test
    void compositeKeyAndBlacklist() throws Exception {
        // reloads blacklisted all the time: the first load still runs, a row added later stays unseen
        LookupFunctionWrapper fn = lookup("d", false, null, 10, Collections.singletonList(Tuple2.of(0L, Long.MAX_VALUE)), "k", "v");
        // Opened directly, with a FunctionContext over no runtime context and outside any job;
        // lookup then runs synchronously and returns the collection of matches.
        fn.open(new FunctionContext(null));
        // With keys k and v, both must match: (a,2) finds exactly one row.
        assertEquals("[+I(a,2)]", fn.lookup(GenericRowData.of(StringData.fromString("a"), 2L)).toString());
        // A null v matches nothing, even though rows with k=a exist.
        assertEquals("[]", fn.lookup(GenericRowData.of(StringData.fromString("a"), null)).toString());
        wh.write("d", null, new Object[]{"c", 4L});
        Thread.sleep(1000);
        // The 1000 ms wait is more than three TTLs, so the miss comes from the blacklist and not
        // from the reload timing.
        assertEquals("[]", fn.lookup(GenericRowData.of(StringData.fromString("c"), 4L)).toString());
        fn.close();
    }
}
