package com.ibm.disthubmq.client;

import java.io.IOException;

/** A connection to a broker: topics, subscriptions, delivery and publishing. */
public interface Connector {

    Topic createTopic(String name) throws IOException;

    /** A topic only this connection may subscribe to. */
    Topic createTemporaryTopic(String qualifier) throws IOException;

    /** Subscribes; returns the subscription id. */
    int subscribe(Topic topic, String selector) throws IOException;

    int subscribe(Topic topic, String selector, int subMode) throws IOException;

    void unsubscribe(int id) throws IOException;

    /** The broker starts (or holds) delivery to the Listener. */
    void startDelivery() throws IOException;

    void stopDelivery() throws IOException;

    void send(Message message) throws IOException;

    /** Closes; without the disconnect handshake when immediate. */
    void close(boolean immediate);

    /** Why the connection dropped, or null. */
    Exception getException();
}
