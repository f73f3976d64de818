package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.flink.table.factories.Factory;

/**
 * Maps user option keys to the spelling the factory declares.
 */
public final class FactoryOptionUtil {

	/**
	 * Returns a new map in which every key equal, ignoring case, to a key the factory declares is
	 * replaced by the declared key (e.g. "compresscodec" becomes "compressCodec"). Other keys stay
	 * as they are, so validation still rejects unknown ones. Keys differing only in case: last wins.
	 */
	public static Map<String, String> normalizeOptionCaseAsFactory(Factory factory, Map<String, String> options) {
		Map<String, String> declared = new HashMap<>();
		Stream.concat(factory.requiredOptions().stream(), factory.optionalOptions().stream())
			.forEach(o -> declared.put(o.key().toLowerCase(), o.key()));
		Map<String, String> normalized = new HashMap<>();
		options.forEach((k, v) -> normalized.put(declared.getOrDefault(k.toLowerCase(), k), v));
		return normalized;
	}

	private FactoryOptionUtil() {
	}
}
