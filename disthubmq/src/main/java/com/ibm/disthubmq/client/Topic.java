package com.ibm.disthubmq.client;

/** A topic; toString() gives its name. */
public interface Topic {

    /** The name as the library and the broker use it. */
    String toStringInternal();
}
