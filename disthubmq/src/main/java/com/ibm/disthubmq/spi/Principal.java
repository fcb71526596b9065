package com.ibm.disthubmq.spi;

/** Whoever a connection authenticates as. */
public interface Principal {
}
