package com.ibm.disthubmq.impl.multicast.client;

/**
 * Packets of a stream were lost for good.
 */
public class MulticastPacketLossException extends MulticastException {

    public MulticastPacketLossException(String desc, int lost) {
        super(desc + " (" + lost + ")");
    }
}
