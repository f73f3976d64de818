/*
 * Null-safe string checks: isNotEmpty is false for null and for the empty string.
 */
package com.alibaba.ververica.connectors.common.util;

/**
 * String helpers.
 */
public final class StringUtils {

	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}

	private StringUtils() {
	}
}
