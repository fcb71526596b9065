package com.ibm.disthubmq.client;

/** A published message: a topic and a body. Made with MessageImpl(Topic, byte[]). */
public interface Message {

    Topic getTopic();

    byte[] getBody();
}
