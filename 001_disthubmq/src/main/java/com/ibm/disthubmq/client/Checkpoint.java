package com.ibm.disthubmq.client;

/** A durable subscription's position, to reactivate or release from. */
public interface Checkpoint {

    /** The change since an earlier checkpoint. */
    interface Increment {
    }

    /** This checkpoint advanced by an increment taken against it (or an earlier one). */
    Checkpoint add(Increment increment);
}
