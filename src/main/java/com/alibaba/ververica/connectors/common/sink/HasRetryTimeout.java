package com.alibaba.ververica.connectors.common.sink;

/**
 * An output that retries its flushes; the timeout is the time in ms one flush may spend retrying.
 */
public interface HasRetryTimeout {

	long getRetryTimeout();
}
