package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.impl.formats.MessageEncrypter;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.spi.Principal;

import java.io.IOException;
import java.net.Socket;

/** The security service of a connection, loaded by name from BaseConfig.CLIENT_SECURITY_IMPL. */
public interface Security {

    /** A principal from a user name and password. */
    Principal createPrincipal(String user, String password);

    /** Authenticates on a new socket; returns the peer's release. */
    int authorize(Socket s, Principal p) throws IOException;

    /** Checks (and decrypts in place) a received frame; the result goes to the decoder. */
    MessageEncrypter incoming(byte[] frame) throws IOException;

    /** The qop a message must be sent with. */
    byte getQop(MessageHandle msg);

    /** Records the qop the peer asked for. */
    void qopUpdate(MessageHandle msg) throws IOException;

    /** Encodes, frames and protects a message. */
    byte[] outgoing(MessageHandle msg, byte qop) throws IOException;

    /** Frames a schema-propagation message. */
    byte[] framePropagationMessage(byte[] b) throws IOException;
}
