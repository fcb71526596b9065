package com.ibm.disthubmq.broker.reference.security;

/** A failure of an ISSL provider: loading it, building credentials or creating a session. */
public class ISSLException extends Exception {

    private static final long serialVersionUID = 1L;

    public ISSLException(String reason) {
        super(reason);
    }
}
