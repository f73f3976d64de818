/*
 * Tests reads through the older source APIs against a Warehouse kept in a JUnit temporary folder.
 * setUp builds three tables with one column layout: t and c are partitioned by ds, and u keeps
 * only the four data columns. It fills t with 5 rows in each of partitions 1, 2 and 3, and it
 * derives the projected columns, converters and RowData type that every test reuses. Rows are
 * compared as comma-joined strings, so write and str must format them the same way. Parallel reads
 * are sorted before comparing, while the single-reader tests rely on partition order.
 */
package com.alibaba.ververica.connectors.odps.source;

import com.alibaba.ververica.connectors.continuous.odps.source.ContinuousODPSStreamSource;
import com.alibaba.ververica.connectors.odps.ODPSStreamSource;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.Warehouse;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.reader.ODPSStreamRecordReader;
import com.alibaba.ververica.connectors.odps.type.OdpsDataConverter;
import com.alibaba.ververica.connectors.odps.util.ElementSplitUtil;
import com.alibaba.ververica.connectors.odps.util.OdpsUtils;
import com.aliyun.odps.type.TypeInfoFactory;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.core.io.GenericInputSplit;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Old-API reads (jobs R1, R2, C1) against the folder-backed stand-in. */
class OldApiReadTest {

    @TempDir
    static Path dir;
    static Warehouse wh;
    static OdpsConf conf;
    /**
     * Filled in partition order 1, 2, 3, so sequential single-reader tests can compare against it
     * without sorting.
     */
    static List<String> rowsOfT = new ArrayList<>();
    static ODPSColumn[] cols;
    static OdpsDataConverter<?, ?, ?>[] conv;
    static TypeInformation<RowData> type;

    @BeforeAll
    static void setUp() throws Exception {
        wh = new Warehouse(dir);
        conf = wh.conf;
        // Name/type pairs for the data columns; names after "|" become partition keys, which is
        // why later calls address partitions as "ds=1".
        Object[] columns = {"id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING,
            "price", TypeInfoFactory.DOUBLE, "ok", TypeInfoFactory.BOOLEAN, "|", "ds"};
        wh.create("t", columns);
        wh.create("c", columns);
        // The first 8 entries are the four name/type pairs, dropping "|" and "ds", so u has no
        // partition column.
        wh.create("u", Arrays.copyOf(columns, 8));
        for (String ds : new String[] {"1", "2", "3"}) {
            rowsOfT.addAll(write("t", ds, 5));
        }
        // ds is declared as a fifth STRING field so the partition value appears in each RowData at
        // index 4.
        TableSchema schema = TableSchema.builder()
                .field("id", DataTypes.BIGINT()).field("name", DataTypes.STRING())
                .field("price", DataTypes.DOUBLE()).field("ok", DataTypes.BOOLEAN())
                .field("ds", DataTypes.STRING()).build();
        RowType rowType = (RowType) schema.toRowDataType().getLogicalType();
        // Projected against t only, and reused for c because it has the same layout; reader()
        // trims the array to four columns for u.
        cols = OdpsUtils.validateAndGetProjectCols(OdpsUtils.getOdpsTableSchema(conf, "t"), schema);
        conv = OdpsUtils.createColumnConverters(cols, rowType, ZoneId.of("UTC"));
        type = InternalTypeInfo.of(rowType);
    }

    /** Writes n rows to partition ds (null: no partition); returns them as str() gives them. */
    static List<String> write(String table, String ds, int n) throws Exception {
        Object[][] rows = new Object[n][];
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Ids stay unique across partitions, e.g. ds "2" and i = 3 give 203; with no partition
            // the ids are just 0..n-1.
            long id = (ds == null ? 0 : Long.parseLong(ds)) * 100 + i;
            rows[i] = new Object[] {id, "n" + i, i * 1.5, i % 2 == 0};
            // Mirrors str(): i * 1.5 prints as 0.0, 1.5, 3.0, and a null ds concatenates as the
            // text "null", which is also what str() prints for a row without a fifth field.
            strings.add(id + ",n" + i + "," + i * 1.5 + "," + (i % 2 == 0) + "," + ds);
        }
        wh.write(table, ds == null ? null : "ds=" + ds, rows);
        return strings;
    }

    static String str(RowData r) {
        // A row of four fields gets null for the partition, which prints as "null" and matches
        // write() with ds == null.
        return r.getLong(0) + "," + r.getString(1) + "," + r.getDouble(2) + "," + r.getBoolean(3) + ","
                + (r.getArity() > 4 ? r.getString(4) : null);
    }

    static List<String> collect(DataStream<RowData> stream) throws Exception {
        List<String> rows = new ArrayList<>();
        // The collect iterator ends only when the job finishes; sorting removes the interleaving
        // of parallel subtasks.
        stream.executeAndCollect().forEachRemaining(r -> rows.add(str(r)));
        Collections.sort(rows);
        return rows;
    }

    static List<String> sorted(List<String> rows) {
        return rows.stream().sorted().collect(Collectors.toList());
    }

    static StreamExecutionEnvironment env(int parallelism) {
        return StreamExecutionEnvironment.getExecutionEnvironment().setParallelism(parallelism);
    }

    @Test
    void batchReadThroughInputFormat() throws Exception {
        // An empty condition list yields every partition of t.
        List<String> parts = OdpsUtils.getMatchedPartitions(conf, "t", new ArrayList<>(), true, true);
        ODPSInputFormat format = new ODPSInputFormat(
                conf, "t", cols, conv, true, parts.toArray(new String[0]), new OdpsCompressOption());
        // Parallelism 2 over three partitions, so the comparison only makes sense after sorting
        // both sides.
        assertEquals(sorted(rowsOfT), collect(env(2).createInput(format, type)));
    }

    @Test
    void streamReadExitsAfterFinish() throws Exception {
        List<String> parts = OdpsUtils.getMatchedPartitions(conf, "t", new ArrayList<>(), true, true);
        ODPSStreamSource source = new ODPSStreamSource(
                conf, "t", cols, conv, parts, new OdpsCompressOption(), type, 100, 3);
        // collect() below returns only when the job ends, so this source must stop once every
        // listed partition has been read.
        source.enableExitAfterReadFinished();
        assertEquals(sorted(rowsOfT), collect(env(3).addSource(source, "odps")));
    }

    /**
     * Static so the flag survives the job restart: the map lambda is rebuilt from its serialized
     * form on restore, but this field lives in the test JVM that runs the local job.
     */
    static final AtomicBoolean FAILED = new AtomicBoolean();

    /** C1; the job also fails once on the first row of the new partition and resumes from its checkpoint. */
    @Test
    void continuousReadFromStartPartitionThenNewOnes() throws Exception {
        List<String> expected = new ArrayList<>();
        // Partition 1 is written but not expected, because the source is started at "ds=2" below.
        write("c", "1", 3);
        expected.addAll(write("c", "2", 4));
        expected.addAll(write("c", "3", 4));
        ContinuousODPSStreamSource source = new ContinuousODPSStreamSource(
                conf, "c", cols, conv, type, new OdpsCompressOption(), 100, 3, "ds=2", 1);
        // Parallelism 1 keeps the partitions in order, so expected is compared without sorting;
        // checkpoints every 200 ms give the failure a state to restore from.
        DataStream<RowData> stream = env(1).enableCheckpointing(200).addSource(source).map(r -> {
            // Partition 4 only exists after the first 8 rows have been taken, and compareAndSet
            // throws just once, so the restored job lets the same row through.
            if (r.getString(4).toString().equals("4") && FAILED.compareAndSet(false, true)) {
                throw new IllegalStateException("injected failure");
            }
            return r;
        }).returns(type);
        List<String> got = new ArrayList<>();
        try (CloseableIterator<RowData> it = stream.executeAndCollect()) {
            // 8 rows are the 4 from ds=2 plus the 4 from ds=3.
            for (int i = 0; i < 8; i++) {
                got.add(str(it.next()));
            }
            // rows reach the iterator only once checkpointed, so a restore from scratch would repeat them
            expected.addAll(write("c", "4", 4));
            for (int i = 0; i < 4; i++) {
                got.add(str(it.next()));
            }
        }
        // Exact, ordered equality shows the restart neither repeated nor lost a row.
        assertEquals(expected, got);
        assertTrue(FAILED.get());
    }

    @Test
    void readerResumesFromCursor() throws Exception {
        List<String> parts = Arrays.asList("ds=1", "ds=2", "ds=3");
        List<String> got = new ArrayList<>();
        ODPSStreamRecordReader first = reader("t", parts);
        // Stops after 7 rows, i.e. all 5 of ds=1 and 2 of ds=2, so the saved position falls in the
        // middle of a partition.
        for (int i = 0; i < 7 && first.next(); i++) {
            got.add(str(first.getMessage()));
        }
        Tuple3<String[], String, Long> cursor = first.getProgress();
        ODPSStreamRecordReader second = reader("t", parts);
        // Seeking before the first next() makes the second reader continue at the third row of
        // ds=2; the concatenation must then equal rowsOfT in order.
        second.seek(cursor);
        while (second.next()) {
            got.add(str(second.getMessage()));
        }
        assertEquals(rowsOfT, got);
    }

    @Test
    void emptyPartitionListReadsOnlyAnUnpartitionedTableAndFailsAfterRetries() throws Exception {
        List<String> expected = write("u", null, 3);
        // t is partitioned, so with no partitions listed there is nothing to read and next() is
        // false at once.
        ODPSStreamRecordReader partitioned = reader("t", new ArrayList<>());
        assertEquals(false, partitioned.next());
        ODPSStreamRecordReader whole = reader("u", new ArrayList<>());
        List<String> got = new ArrayList<>();
        while (whole.next()) {
            got.add(str(whole.getMessage()));
        }
        assertEquals(expected, got);
        // the cached download session no longer matches the data: retried once, then the read fails
        write("u", null, 1);
        assertThrows(IOException.class, () -> reader("u", new ArrayList<>()).next());
    }

    ODPSStreamRecordReader reader(String table, List<String> parts) throws Exception {
        // u has only the four data columns, so only the first four projected columns are passed,
        // while the converter array stays full length.
        ODPSColumn[] c = table.equals("u") ? Arrays.copyOf(cols, 4) : cols;
        ODPSStreamRecordReader r = new ODPSStreamRecordReader(OdpsUtils.createTableTunnel(conf), conf, table, c,
                conv, parts, new OdpsCompressOption(), 10, 1);
        // Split 0 of 1, so this single reader covers every listed partition.
        r.open(new GenericInputSplit(0, 1));
        return r;
    }

    @Test
    void splitsAreContiguousAndNearEqual() {
        // 15 elements over 2 splits: the first split takes 8 from element 0, and the second takes
        // the remaining 2 of element 0 plus all 5 of element 1.
        assertEquals("[[0:0+8], [0:8+2, 1:0+5]]", segments(new long[] {10, 5}, 2));
        // 6 elements over 3 splits of 2 each; elements 0 and 2 have count 0 and never appear as
        // segments.
        assertEquals("[[1:0+2], [1:2+1, 3:0+1], [3:1+2]]", segments(new long[] {0, 3, 0, 3}, 3));
        // A single element cannot be divided further, so the second split is empty.
        assertEquals("[[0:0+1], []]", segments(new long[] {1}, 2));
    }

    static String segments(long[] counts, int n) {
        // Renders each split as a list of "elementId:start+count" segments.
        return Arrays.stream(ElementSplitUtil.doSplit(counts, n))
                .map(s -> Arrays.stream(s).map(e -> e.getElementId() + ":" + e.getStart() + "+" + e.getCount())
                        .collect(Collectors.toList()).toString())
                .collect(Collectors.toList()).toString();
    }
}
