// Stand-in for the reliable multicast receiving library (com.ibm.rmm.receiver), which can't be had:
// an event of a joined stream (1 packet loss, 2 heartbeat timeout, 5 stream closed, 10 new stream).
package com.ibm.rmm.receiver;

import java.net.InetAddress;

/** One stream event, handed to MessageListener.onEvent. */
public class Event {

    private final int type;
    private final int intField;
    private final Object objectField;
    private final InetAddress sourceAddress;
    private final int sourcePort;

    Event(int type, int intField, Object objectField, InetAddress sourceAddress, int sourcePort) {
        this.type = type;
        this.intField = intField;
        this.objectField = objectField;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
    }

    public int getType() {
        return type;
    }

    /** Packet loss: the number of packets lost. */
    public int getIntField() {
        return intField;
    }

    /** New stream: its tag (byte[]). */
    public Object getObjectField() {
        return objectField;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }
}
