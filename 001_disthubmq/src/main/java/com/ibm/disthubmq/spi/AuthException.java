package com.ibm.disthubmq.spi;

import java.util.Properties;

/** Authentication could not be done or was refused. */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int reason;
    private final Properties authMetaData;

    /** reason: the failure's code; authMetaData: what the peer said, if anything (may be null). */
    public AuthException(int reason, Throwable cause, Properties authMetaData) {
        super(cause == null ? "reason " + reason : cause.getMessage(), cause);
        this.reason = reason;
        this.authMetaData = authMetaData;
    }

    public int getReason() {
        return reason;
    }

    public Properties getAuthMetaData() {
        return authMetaData;
    }
}
