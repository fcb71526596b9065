package com.ibm.disthubmq.spi;

import java.util.Properties;

/** Authentication could not be done or was refused. */
public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    /** reason: the failure's code, the message when there is no cause; authMetaData: what the peer said, if anything
     * (neither is kept: nobody reads them). */
    public AuthException(int reason, Throwable cause, Properties authMetaData) {
        super(cause == null ? "reason " + reason : cause.getMessage(), cause);
    }
}
