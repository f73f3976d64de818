// Stand-in for the ODPS SDK (folder-backed fake, see stubs/).
package com.aliyun.odps.tunnel;

import com.aliyun.odps.OdpsException;

public class TunnelException extends OdpsException {
    /** Error code of a read from a download session whose partition changed after the session was created. */
    public static final String DATA_MODIFIED = "DataModified";
    private String errorCode;

    public TunnelException(String message) {
        super(message);
    }

    public TunnelException(String message, Throwable cause) {
        super(message, cause);
    }

    public TunnelException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
