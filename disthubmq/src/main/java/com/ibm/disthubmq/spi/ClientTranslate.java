package com.ibm.disthubmq.spi;

/** Turns a reason id and its inserts into the text shown to a user. */
public interface ClientTranslate {
    String translate(int id, Object[] inserts);
}
