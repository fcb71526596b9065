package com.ibm.disthubmq.impl.multicast.client;

/**
 * A stream stayed silent longer than the heartbeat timeout.
 */
public class MulticastHeartbeatTimeoutException extends MulticastException {

    public MulticastHeartbeatTimeoutException(String desc) {
        super(desc);
    }
}
