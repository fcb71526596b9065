package com.ibm.disthubmq.broker.reference.security;

import java.net.Socket;

/** One SSL session layered over a connected socket. */
public interface ISSLSession {

    /** The SSL socket to talk through. */
    Socket getSocket();
}
