package com.ibm.disthubmq.client;

/** An event of a durable subscription: a message, a gap (messages lost) or a silence (none sent). */
public interface Event {

    /** The reconnect id of the durable subscription, or null. */
    String getReconnId();

    boolean isGap();

    boolean isSilence();
}
