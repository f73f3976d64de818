/*
 * Static helpers that always throw a ConnectorException, built from an ErrorCode or from a message
 * and cause; they never return normally.
 */
package com.alibaba.ververica.connectors.common.exception;

import com.alibaba.ververica.connectors.common.errorcode.ErrorCode;

/**
 * Raises {@link ConnectorException}s.
 */
public final class ErrorUtils {

	public static void throwException(ErrorCode error) {
		throw new ConnectorException(error);
	}

	public static void throwException(String message, Throwable cause) {
		throw new ConnectorException(message, cause);
	}

	private ErrorUtils() {
	}
}
