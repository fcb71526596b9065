package com.ibm.disthubmq.impl.client;

import java.io.IOException;

/** An IOException for one of ConnectorImpl's ERROR_* codes; its message carries the reason. */
public class MinimalIOException extends IOException {

    public MinimalIOException(int errorCode, String msg) {
        super(msg);
    }
}
