/*
 * Checks which partitions OdpsUtils.getMatchedPartitions selects for each condition form. Table t
 * has a single key ds, and t2 has keys ds and hh. Partitions are added out of order, yet results
 * come back sorted ascending. Several conditions give the union of their matches without
 * duplicates. The order of steps matters, because the ".done" marker and the extra t2 partitions
 * are added partway through and change later results.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.Warehouse;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.TableException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.aliyun.odps.type.TypeInfoFactory.BIGINT;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** OdpsUtils.getMatchedPartitions for every condition form, on partitions in the stand-in. */
class PartitionMatchTest {

	@TempDir
	Path dir;

	private Warehouse w;

	/**
	 * No conditions selects every partition.
	 */
	private List<String> match(String table, String... conditions) {
		return OdpsUtils.getMatchedPartitions(w.conf, table, Arrays.asList(conditions), false, false);
	}

	@Test
	void conditionFormsSelectPartitions() throws Exception {
		w = new Warehouse(dir);
		w.create("t", "v", BIGINT, "|", "ds");
		// Added as 03, 01, 02 to show that results are sorted rather than kept in insertion order.
		for (String ds : asList("20240103", "20240101", "20240102")) {
			w.addPartition("t", "ds=" + ds);
		}
		assertEquals(asList("ds=20240101", "ds=20240102", "ds=20240103"), match("t"));
		assertEquals(asList("ds=20240102"), match("t", "ds=20240102"));
		assertEquals(asList("ds=20240101", "ds=20240102", "ds=20240103"), match("t", "ds=2024*"));
		assertEquals(asList("ds=20240101", "ds=20240103"), match("t", "regex:ds=2024010[13]"));
		assertEquals(asList("ds=20240103"), match("t", "max_pt()"));
		assertEquals(asList("ds=20240102", "ds=20240103"), match("t", "max_two_pt()"));
		// Union of the two conditions: the fixed 20240101 plus the maximum 20240103.
		assertEquals(asList("ds=20240101", "ds=20240103"), match("t", "ds=20240101", "max_pt()"));
		// max_two_pt() gives 02 and 03, and the union with 01 lists each partition once.
		assertEquals(asList("ds=20240101", "ds=20240102", "ds=20240103"), match("t", "ds=20240101", "max_two_pt()"));
		assertEquals(emptyList(), match("t", "ds=1999*"));

		// a ".done" partition marks its data partition as complete and is never matched itself
		w.addPartition("t", "ds=20240102.done");
		// Only 20240102 has a ".done" marker, so it is picked over the larger 20240103, which
		// max_pt() still returns.
		assertEquals(asList("ds=20240102"), match("t", "max_pt_with_done()"));
		assertEquals(asList("ds=20240103"), match("t", "max_pt()"));
		assertEquals(asList("ds=20240102", "ds=20240103"), match("t", "max_two_pt()"));
		assertEquals(asList("ds=20240101", "ds=20240102", "ds=20240103"), match("t", "ds=*"));
		// A spec with max_pt() plus two more keys is rejected on this single-key table.
		assertThrows(TableException.class, () -> match("t", "ds=max_pt(),a=1,b=2"));

		// max of one column among the partitions that match the other
		w.create("t2", "v", BIGINT, "|", "ds", "hh");
		for (String spec : asList("ds=20240101,hh=01", "ds=20240102,hh=01", "ds=20240103,hh=02")) {
			w.addPartition("t2", spec);
		}
		// Among the partitions with hh=01 (0101 and 0102) the largest ds is 0102; 0103 is excluded
		// because its hh is 02.
		assertEquals(asList("ds=20240102,hh=01"), match("t2", "ds=max_pt(),hh=01"));
		assertEquals(asList("ds=20240101,hh=01", "ds=20240102,hh=01"), match("t2", "ds=*,hh=01"));
		// the fixed part matches a whole value: hh=1 is not hh=10
		w.addPartition("t2", "ds=20240101,hh=1");
		w.addPartition("t2", "ds=20240104,hh=10");
		// Only ds=20240101,hh=1 has hh equal to 1, so it wins even though ds=20240104,hh=10 has a
		// larger ds.
		assertEquals(asList("ds=20240101,hh=1"), match("t2", "ds=max_pt(),hh=1"));
	}
}
