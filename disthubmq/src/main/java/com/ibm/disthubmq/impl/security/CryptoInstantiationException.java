package com.ibm.disthubmq.impl.security;

/** The ciphers or MACs a SecurityContext needs cannot be made on this JVM. */
public class CryptoInstantiationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoInstantiationException(Throwable cause) {
        super(cause);
    }
}
