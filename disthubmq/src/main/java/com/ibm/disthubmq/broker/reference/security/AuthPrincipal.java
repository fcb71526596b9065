package com.ibm.disthubmq.broker.reference.security;

/** The credentials AuthClient proves: a name with its password, and the SSL credentials for the SSL protocol. */
public interface AuthPrincipal {

    String getName();

    String getPassword();

    /** What ISSL.createCredentials gave, or null when SSL is not set up. */
    Object getSSLCredentials();
}
