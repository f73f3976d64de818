package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.FactoryUtil;

/**
 * Normalizes the table options of a factory context.
 */
public final class ContextUtil {

	/**
	 * Returns a context whose table option keys have the factory's declared spelling (see
	 * {@link FactoryOptionUtil}). Its configuration reads those table options first and the
	 * session configuration otherwise, so options the source reads from the configuration can be
	 * given in WITH.
	 */
	public static DynamicTableFactory.Context normalizeContext(DynamicTableFactory factory, DynamicTableFactory.Context context) {
		Map<String, String> options =
			FactoryOptionUtil.normalizeOptionCaseAsFactory(factory, context.getCatalogTable().getOptions());
		Configuration tableOptions = Configuration.fromMap(options);
		ReadableConfig session = context.getConfiguration();
		ReadableConfig merged = new ReadableConfig() {
			@Override
			public <T> T get(ConfigOption<T> option) {
				return tableOptions.getOptional(option).orElseGet(() -> session.get(option));
			}

			@Override
			public <T> Optional<T> getOptional(ConfigOption<T> option) {
				Optional<T> value = tableOptions.getOptional(option);
				return value.isPresent() ? value : session.getOptional(option);
			}

			@Override
			public Map<String, String> toMap() {
				Map<String, String> map = new HashMap<>(session.toMap());
				map.putAll(options);
				return map;
			}
		};
		return new FactoryUtil.DefaultDynamicTableContext(
			context.getObjectIdentifier(),
			context.getCatalogTable().copy(options),
			context.getEnrichmentOptions(),
			merged,
			context.getClassLoader(),
			context.isTemporary());
	}

	private ContextUtil() {
	}
}
