/*
 * Unchecked exception for connector failures, built from a message, a cause, or both, so callers
 * need not declare it.
 */
package org.apache.flink.odps;

/** Unchecked error of the Flink ODPS connector. */
public class FlinkOdpsException extends RuntimeException {

    public FlinkOdpsException(String message) {
        super(message);
    }

    public FlinkOdpsException(Throwable cause) {
        super(cause);
    }

    public FlinkOdpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
