package com.ibm.disthubmq.broker.reference.security;

import java.net.Socket;

/** One SSL session layered over a connected socket. */
public interface ISSLSession {

    /** The SSL socket to talk through. */
    Socket getSocket();

    /** The session's master secret, or null when the provider does not expose it. */
    byte[] getMasterSecret();

    /** The user id the peer's certificate names, or "" when none is found. */
    String extractUserID();
}
