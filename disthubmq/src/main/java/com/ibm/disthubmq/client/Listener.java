package com.ibm.disthubmq.client;

import java.io.IOException;

/** Receives the messages of a connection, in order, on the connection's delivery thread. */
public interface Listener {

    void onMessage(Message message);

    /** The connection dropped; no more messages follow. */
    void exception(IOException e);
}
