package com.ibm.disthubmq.spi;

/** Marker for the classes that take part in the library's ClientLog numbering. */
public interface ClientLogConstants {
}
