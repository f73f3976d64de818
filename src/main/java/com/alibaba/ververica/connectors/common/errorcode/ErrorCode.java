/*
 * Serializable pair of code and message whose toString, e.g. "CONNECTOR-001: ...", becomes the
 * ConnectorException message.
 */
package com.alibaba.ververica.connectors.common.errorcode;

import java.io.Serializable;

/**
 * An error: code and message.
 */
public class ErrorCode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String code;

	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
