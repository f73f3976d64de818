/*
 * Drives a catalog that is registered through Flink SQL against a warehouse folder made fresh for
 * each test. setUp creates table t with columns id and name and an empty ds=1 partition, then
 * registers catalog c over the same folder and project and makes it current, so unqualified names
 * resolve there. Each test runs SHOW, DESCRIBE, CREATE, INSERT, SELECT or DROP statements. It
 * checks the SQL results through rows, which flattens them to one string, and checks the stored
 * tables directly through the warehouse's Odps handle.
 */
package com.alibaba.ververica.connectors.odps.catalog;

import com.alibaba.ververica.connectors.odps.Warehouse;
import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.type.TypeInfoFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Catalog jobs from Flink SQL: browse (K1), create (K2), drop (K3). */
class OdpsCatalogTest {

    @TempDir
    Path dir;
    Warehouse wh;
    TableEnvironment env;

    @BeforeEach
    void setUp() throws Exception {
        // The folder comes from @TempDir and the project name includes nanoTime, so tables never
        // carry over from one test to the next.
        wh = new Warehouse(dir);
        wh.create("t", "id", TypeInfoFactory.BIGINT, "name", TypeInfoFactory.STRING, "|", "ds");
        wh.addPartition("t", "ds=1");
        env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        // The endpoint is the temp folder path, and the option keys are given in mixed case
        // (EndPoint, ACCESSID, accessKey, Project); setUp only gets past this line if the catalog
        // accepts them.
        env.executeSql("CREATE CATALOG c WITH ('type'='odps', 'EndPoint'='" + dir + "', 'ACCESSID'='id', "
                + "'accessKey'='k', 'Project'='" + wh.project + "')");
        env.useCatalog("c");
    }

    /** Rows as strings; for DESCRIBE only the column name and type. */
    private String rows(String sql) {
        List<String> out = new ArrayList<>();
        // SELECT rows keep their full toString, such as +I[1, a, 1]. Rows with more than two
        // fields (DESCRIBE output) are cut to name and type, so a row with name id and type BIGINT
        // becomes "id BIGINT". Other rows (SHOW results) keep only their first field.
        env.executeSql(sql).collect().forEachRemaining(r -> out.add(sql.startsWith("SELECT") ? r.toString()
                : r.getArity() > 2 ? r.getField(0) + " " + r.getField(1) : String.valueOf(r.getField(0))));
        return out.toString();
    }

    private static String names(List<Column> cols) {
        return cols.stream().map(Column::getName).collect(Collectors.toList()).toString();
    }

    @Test
    void browseThenDrop() {
        assertEquals("[" + wh.project + "]", rows("SHOW DATABASES"));
        assertEquals("[t]", rows("SHOW TABLES"));
        assertEquals("[id BIGINT, name STRING, ds STRING]", rows("DESCRIBE t"));
        assertEquals("[ds=1]", rows("SHOW PARTITIONS t"));

        // Dropping through the catalog must remove the table from the warehouse itself, and the
        // next line checks this without going through Flink.
        env.executeSql("DROP TABLE t");
        assertFalse(wh.odps.tables().exists(wh.project, "t"));
        assertEquals("[]", rows("SHOW TABLES"));
    }

    @Test
    void createPartitionedTable() throws Exception {
        // The columns are given as Id and DS; the asserts below expect them stored in lower case,
        // with ds moved out of the data columns into the partition columns.
        env.executeSql("CREATE TABLE s (Id BIGINT, name STRING, DS STRING) PARTITIONED BY (DS)").await();
        TableSchema schema = wh.odps.tables().get(wh.project, "s").getSchema();
        assertEquals("[id, name]", names(schema.getColumns()));
        assertEquals("[ds]", names(schema.getPartitionColumns()));
        assertEquals("[s, t]", rows("SHOW TABLES"));
        env.executeSql("INSERT INTO s VALUES (1, 'a', '1'), (2, 'b', '2')").await();
        // The OPTIONS hint sets environmentType to batch for this read only, and ORDER BY id fixes
        // the order of the two rows.
        assertEquals("[+I[1, a, 1], +I[2, b, 2]]", rows("SELECT * FROM s /*+ OPTIONS('environmentType'='batch') */ ORDER BY id"));
    }

    @Test
    void columnsDifferingOnlyInCaseAreRefused() {
        // executeSql itself throws here, so the table never reaches the warehouse, as the last
        // assert confirms.
        Exception e = assertThrows(Exception.class, () -> env.executeSql("CREATE TABLE u (a INT, A INT)"));
        assertTrue(ExceptionUtils.findThrowableWithMessage(e,
                "ODPS is case-insensitive, column a is duplicated").isPresent());
        assertFalse(wh.odps.tables().exists(wh.project, "u"));
    }
}
