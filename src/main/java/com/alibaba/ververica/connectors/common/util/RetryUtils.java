package com.alibaba.ververica.connectors.common.util;

import java.util.concurrent.Callable;

/**
 * Runs a call again after a failure.
 */
public final class RetryUtils {

	/**
	 * Calls at most 1 + maxRetries times with pauseMs between attempts; returns the first success
	 * and rethrows the last failure. The last argument is kept for the callers' signature (all pass
	 * true) and changes nothing.
	 */
	public static <T> T executeWithRetry(Callable<T> callable, int maxRetries, long pauseMs, boolean flag) throws Exception {
		for (int attempt = 0; ; attempt++) {
			try {
				return callable.call();
			} catch (Exception e) {
				if (attempt >= maxRetries) {
					throw e;
				}
				Thread.sleep(pauseMs);
			}
		}
	}

	private RetryUtils() {
	}
}
