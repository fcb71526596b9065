package com.ibm.disthubmq.impl.multicast;

/**
 * The control channel a multicast control message came in on (ClientBridge.onControlMessage).
 */
public interface ControlChannelListener {
}
