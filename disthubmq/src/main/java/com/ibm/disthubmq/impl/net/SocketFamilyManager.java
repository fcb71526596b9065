package com.ibm.disthubmq.impl.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/** Opens the library's sockets. */
public class SocketFamilyManager {

    /** A socket connected to host:port, bound to localHost (any port) when one is given. */
    public static Socket createSocket(String host, String localHost, int port) throws IOException {
        if (localHost == null || localHost.length() == 0) return new Socket(host, port);
        return new Socket(host, port, InetAddress.getByName(localHost), 0);
    }
}
