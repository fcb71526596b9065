package com.ibm.disthubmq.impl.formats;

/** The wire envelope of a message (see Framing); holds the shared constants marker. */
public interface Envelop {

    /** Marker for classes that share the envelope's constants. */
    interface Constants {
    }
}
