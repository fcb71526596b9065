package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.util.StampPair;
import com.ibm.disthubmq.impl.util.VectorClock;

import java.util.Enumeration;
import java.util.Hashtable;

/**
   One subscription of a connection. For a durable one also its delivered clock, the minimum
   stamps the broker starts from, the last event delivered, and the catch-up state per publisher:
   a publisher listed in Tmin when the subscription is made or reactivated is caught up only after
   the broker says so (changeCatchup); any other publisher counts as caught up.
 */
public class SubscriptionInfo {

    String topic;           // display name
    Topic rawtopic;
    String selector;
    int subMode;            // 1..4, 4 = durable
    String reconnId;        // durable id
    int subid;              // broker's subscription id
    boolean isJMSdurable;
    boolean nonDurable;
    boolean active;
    boolean multicastEnabled;
    boolean multicastReliable;
    String appName;

    VectorClock Delivered = new VectorClock();
    VectorClock Tmin = new VectorClock();
    MessageImpl latest;     // last event handed to the listener

    private final Hashtable caughtUp = new Hashtable(); // Long publisher -> Boolean

    /** Whether this subscription has caught up on the publisher's messages. */
    synchronized boolean getCatchup(long pub) {
        Boolean b = (Boolean) caughtUp.get(Long.valueOf(pub));
        return b == null || b.booleanValue();
    }

    /** Every publisher in Tmin starts its catch-up. */
    synchronized void initializeCatchup() {
        caughtUp.clear();
        for (Enumeration e = Tmin.allElements(); e.hasMoreElements(); ) {
            StampPair p = (StampPair) e.nextElement();
            caughtUp.put(Long.valueOf(p.pid), Boolean.FALSE);
        }
    }

    synchronized void changeCatchup(Long pub, boolean done) {
        caughtUp.put(pub, Boolean.valueOf(done));
    }

    public String toString() {
        return "sub " + subid + " " + topic + (reconnId == null ? "" : " " + reconnId);
    }
}
