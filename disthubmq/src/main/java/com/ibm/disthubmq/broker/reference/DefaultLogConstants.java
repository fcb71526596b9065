package com.ibm.disthubmq.broker.reference;

/** Marker for the broker reference classes that write log records. */
public interface DefaultLogConstants {
}
