package com.ibm.disthubmq.client;

/** A durable subscription's position, to reactivate or release from. */
public interface Checkpoint {

    /** The change since an earlier checkpoint. */
    interface Increment {
    }
}
