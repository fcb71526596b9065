package com.ibm.disthubmq.impl.multicast.client;

/**
 * Gets the messages of the multicast topics it is registered for, and the stream exceptions.
 */
public interface MulticastMessageReceiver {

    void onMessage(String topic, byte[] msg);

    void onException(MulticastException e);
}
