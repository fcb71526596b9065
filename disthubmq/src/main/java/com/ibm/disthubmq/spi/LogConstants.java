package com.ibm.disthubmq.spi;

/** Marker for the classes that take part in the library's Log numbering. */
public interface LogConstants {
}
