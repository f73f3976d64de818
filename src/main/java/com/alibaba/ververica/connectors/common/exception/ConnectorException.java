package com.alibaba.ververica.connectors.common.exception;

import com.alibaba.ververica.connectors.common.errorcode.ErrorCode;

/**
 * A connector failure that is not retried.
 */
public class ConnectorException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public ConnectorException(ErrorCode errorCode) {
		super(errorCode.toString());
		this.errorCode = errorCode;
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = null;
	}

	/**
	 * Null when built from a message.
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
