/*
 * Unchecked exception whose message is either an ErrorCode's toString or a given text paired with
 * a cause.
 */
package com.alibaba.ververica.connectors.common.exception;

import com.alibaba.ververica.connectors.common.errorcode.ErrorCode;

/**
 * A connector failure that is not retried.
 */
public class ConnectorException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConnectorException(ErrorCode errorCode) {
		super(errorCode.toString());
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
