// Stand-in for the reliable multicast receiving library (com.ibm.rmm.receiver), which can't be had:
// the listener a stream set hands its messages and events to.
package com.ibm.rmm.receiver;

/** Gets the messages and events of the streams a stream set joined. */
public interface MessageListener {

    void onMessage(byte[] msg);

    void onEvent(Event event);
}
