// Stand-in for the reliable multicast receiving library (com.ibm.rmm.receiver), which can't be had:
// a set of joined streams of one group, with the receiving state of each stream.
package com.ibm.rmm.receiver;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/** The streams one StreamSelector joined; made by RMReceiver.createStreamSetReceiver. */
public class StreamSetR {

    /** Receiving state of one joined stream. */
    static class Stream {
        final InetAddress source;
        final int port;
        long next;
        long lastHeard;
        boolean silent;

        Stream(InetAddress source, int port, long next, long now) {
            this.source = source;
            this.port = port;
            this.next = next;
            this.lastHeard = now;
        }
    }

    private final RMReceiver receiver;
    final StreamSelector selector;
    /** Joined streams by stream id; used only under the receiver's lock. */
    final Map<Long, Stream> streams = new HashMap<>();
    volatile MessageListener listener;

    StreamSetR(RMReceiver receiver, StreamSelector selector) {
        this.receiver = receiver;
        this.selector = selector;
    }

    public void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** Leaves all streams; nothing more reaches the listener. */
    public void close() {
        receiver.remove(this);
    }

    void event(int type, int intField, Object objectField, Stream s) {
        MessageListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type, intField, objectField, s.source, s.port));
        }
    }
}
