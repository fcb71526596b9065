package com.ibm.disthubmq.broker.reference.security;

import java.net.Socket;

/** An SSL provider as the authentication protocols use it (see JSSEAdaptor). */
public interface ISSL {

    /** Provider-specific credentials, e.g. from {keystore file, passphrase}. */
    Object createCredentials(Object credentials) throws ISSLException;

    /** An SSL session over the connected socket; isClientSession true = the side serving a client. */
    ISSLSession createSession(Socket caller, Object credentials, boolean isClientSession, boolean hasClientAuth)
        throws ISSLException;

    /** Space-separated cipher suite names for the sessions created afterwards. */
    void setEnabledCipherSuites(String cipherSuiteList) throws ISSLException;
}
