package com.ibm.disthubmq.impl.formats;

/** The protection a message body was (or is to be) encrypted with; the body's length never depends on it. */
public interface MessageEncrypter {
}
