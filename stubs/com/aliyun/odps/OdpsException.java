// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps;

public class OdpsException extends Exception {
    public OdpsException(String message) {
        super(message);
    }

    public OdpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
