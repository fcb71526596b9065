package com.ibm.disthubmq.client;

/** An event of a durable subscription: a message, a gap (messages lost) or a silence (none sent). */
public interface Event {

    boolean isGap();

    boolean isSilence();
}
