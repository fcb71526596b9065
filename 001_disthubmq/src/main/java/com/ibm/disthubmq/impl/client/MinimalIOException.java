package com.ibm.disthubmq.impl.client;

import java.io.IOException;

/** An IOException carrying one of ConnectorImpl's ERROR_* codes. */
public class MinimalIOException extends IOException {

    private final int errorCode;

    public MinimalIOException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    /** The ConnectorImpl.ERROR_* code. */
    public int getErrorCode() {
        return errorCode;
    }
}
