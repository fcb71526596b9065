package com.ibm.disthubmq.spi;

import java.util.Properties;

/** The outcome of a successful authentication: what the peer said and the secret both sides now share. */
public class AuthResult {

    public Properties authMetaData;
    public byte[] sharedSecret;

    public AuthResult(Properties authMetaData, byte[] sharedSecret) {
        this.authMetaData = authMetaData;
        this.sharedSecret = sharedSecret;
    }
}
