/*
 * Checks ContextUtil.normalizeContext. A minimal source factory declares one required option and
 * two optional options, and a table context carries user keys in mixed case. The test asserts two
 * things: how the catalog options are respelled, and how the resulting configuration combines the
 * table options with the session configuration.
 */
package com.alibaba.ververica.connectors.common.util;

import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.aliyun.odps.table.configuration.CompressionCodec;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** User keys in any case reach the declared spelling (also the mixed-case "compressCodec"). */
class ContextUtilTest {

	@Test
	void keysTakeTheDeclaredSpelling() {
		// The assertions depend only on this factory's identifier and its declared option sets; no
		// source is built from it in this test.
		DynamicTableSourceFactory factory = new DynamicTableSourceFactory() {
			public DynamicTableSource createDynamicTableSource(Context context) {
				return null;
			}

			public String factoryIdentifier() {
				return "odps";
			}

			public Set<ConfigOption<?>> requiredOptions() {
				return Collections.singleton(OdpsOptions.END_POINT);
			}

			public Set<ConfigOption<?>> optionalOptions() {
				return new HashSet<>(Arrays.asList(OdpsOptions.COMPRESS_CODEC, OdpsOptions.DYNAMIC_LOAD_BALANCE));
			}
		};
		Map<String, String> options = new HashMap<>();
		options.put("connector", "odps");
		options.put("endPoint", "/w");
		options.put("COMPRESSCODEC", "ZSTD");
		options.put("dynamicLoadBalance", "true");
		// "typo" matches no declared option. The expected map keeps it unchanged, so unknown keys
		// pass through as given.
		options.put("typo", "x");
		ResolvedCatalogTable table = new ResolvedCatalogTable(
			CatalogTable.of(Schema.newBuilder().column("a", DataTypes.INT()).build(), null, Collections.emptyList(), options),
			ResolvedSchema.of(Column.physical("a", DataTypes.INT())));
		Configuration session = new Configuration();
		session.set(ExecutionOptions.RUNTIME_MODE, RuntimeExecutionMode.BATCH);
		// Builds the context with empty enrichment options, the batch session configuration and
		// isTemporary set to false.
		DynamicTableFactory.Context context = ContextUtil.normalizeContext(factory, new FactoryUtil.DefaultDynamicTableContext(
			ObjectIdentifier.of("c", "d", "t"), table, Collections.emptyMap(), session, getClass().getClassLoader(), false));

		// Each key that matches a declared option case-insensitively takes that option's spelling.
		// For example, "endPoint" becomes "endpoint", "COMPRESSCODEC" becomes "compressCodec" and
		// "dynamicLoadBalance" becomes "dynamicloadbalance". "connector" stays as it is.
		Map<String, String> expected = new HashMap<>();
		expected.put("connector", "odps");
		expected.put("endpoint", "/w");
		expected.put("compressCodec", "ZSTD");
		expected.put("dynamicloadbalance", "true");
		expected.put("typo", "x");
		assertEquals(expected, context.getCatalogTable().getOptions());
		// the configuration reads the table options over the session configuration
		ReadableConfig config = context.getConfiguration();
		// The string "ZSTD" from the table options is read back as the CompressionCodec enum
		// value.
		assertEquals(CompressionCodec.ZSTD, config.get(OdpsOptions.COMPRESS_CODEC));
		assertEquals(true, config.get(OdpsOptions.DYNAMIC_LOAD_BALANCE));
		// The table options never set the runtime mode, so this value can only come from the
		// session configuration.
		assertEquals(RuntimeExecutionMode.BATCH, config.get(ExecutionOptions.RUNTIME_MODE));
		// No map sets the fetch count, so 100 can only be the option's own default.
		assertEquals(100, config.get(OdpsOptions.FETCH_COUNT));
	}
}
