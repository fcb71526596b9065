package com.ibm.disthubmq.impl.multicast.client;

/**
 * A problem of a received multicast stream, handed to MulticastMessageReceiver.onException.
 */
public class MulticastException extends Exception {

    public MulticastException(String desc) {
        super(desc);
    }
}
