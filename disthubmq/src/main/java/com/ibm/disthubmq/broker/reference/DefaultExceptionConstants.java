package com.ibm.disthubmq.broker.reference;

/** Marker for the broker reference classes that build exception reasons. */
public interface DefaultExceptionConstants {
}
