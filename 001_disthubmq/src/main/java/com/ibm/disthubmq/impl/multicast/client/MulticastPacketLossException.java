package com.ibm.disthubmq.impl.multicast.client;

/**
 * Packets of a stream were lost for good.
 */
public class MulticastPacketLossException extends MulticastException {

    private final int lost;

    public MulticastPacketLossException(String desc, int lost) {
        super(desc + " (" + lost + ")");
        this.lost = lost;
    }

    /** The number of packets lost. */
    public int getLost() {
        return lost;
    }
}
