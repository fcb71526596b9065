package com.ibm.disthubmq.spi;

/** Marker for the classes that take part in the library's ClientException numbering. */
public interface ClientExceptionConstants {
}
