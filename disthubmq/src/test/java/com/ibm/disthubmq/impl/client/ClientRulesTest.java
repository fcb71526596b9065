/*
 * Checks the client core through its package-private members: topic matching and validation in
 * MinimalMatchMakerImpl, delivery of matched messages through a Dispatcher to a listener, and how
 * BaseConfig takes the static fields of a config class. The delivery test builds subscriptions by
 * hand and feeds messages to the matchmaker, which only queues them. It then starts the dispatcher
 * on its own thread and reads what the Recorder collected, so the queued order is the order
 * checked. The config test changes the shared BaseConfig singleton and restores it in a finally
 * block, so later tests see the old values.
 */
package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Event;
import com.ibm.disthubmq.client.Message;
import com.ibm.disthubmq.client.SubscriptionListener;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.SchemaRegistry;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Rules of the client core that the jobs rest on: topics, delivery order, catch-up, C10. */
public class ClientRulesTest {

    /** Records what a durable connection's listener gets. */
    static class Recorder implements SubscriptionListener {
        /**
         * Raw list of strings: message bodies, "gap" or "silence" for events and "dropped" for an
         * exception; every writer and await hold the recorder's monitor.
         */
        final List got = new ArrayList();
        public synchronized void onMessage(Message m) { got.add(new String(m.getBody())); notifyAll(); }
        public synchronized void onEvent(Event e) { got.add(e.isGap() ? "gap" : "silence"); notifyAll(); }
        public synchronized void exception(IOException e) { got.add("dropped"); notifyAll(); }
        /**
         * Waits up to 5 seconds, waking at least every 100 ms, until n entries arrived, then
         * returns a copy; on timeout it returns fewer, so the caller's size check fails instead of
         * hanging.
         */
        synchronized List await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (got.size() < n && System.currentTimeMillis() < end) wait(100);
            return new ArrayList(got);
        }
    }

    /**
     * Builds a message for topic with the given body and stores pub, tick and the catch-up flag in
     * fields 5, 6 and 10.
     */
    static MessageHandle msg(String topic, String body, long pub, long tick, boolean catchup) {
        MessageHandle m = ConnectorImpl.newNormalMessage(topic, 4, null, 0);
        m.setByteArray(MessageImpl.BODY_FIELD, body.getBytes());
        m.setLong(5, pub);
        m.setLong(6, tick);
        m.setBoolean(10, catchup);
        return m;
    }

    /**
     * An active subscription with a reconnect id and subMode 4; the test expects its delivered
     * clock and latest message to be kept.
     */
    static SubscriptionInfo durable(String topic, String id) {
        SubscriptionInfo s = new SubscriptionInfo();
        s.topic = topic;
        s.rawtopic = new TopicImpl(topic);
        s.subMode = 4;
        s.reconnId = id;
        s.active = true;
        return s;
    }

    @Test
    public void topicRule() {
        // "+" fills exactly one level and "#" any number of levels including none, so "a/#"
        // matches "a" while "a/+" does not.
        assertTrue(MinimalMatchMakerImpl.topicMatches("a/b", "a/b"));
        assertFalse(MinimalMatchMakerImpl.topicMatches("a/b", "a/b/c"));
        assertTrue(MinimalMatchMakerImpl.topicMatches("a/+/c", "a/x/c"));
        assertFalse(MinimalMatchMakerImpl.topicMatches("a/+", "a"));
        assertTrue(MinimalMatchMakerImpl.topicMatches("a/#", "a"));
        assertTrue(MinimalMatchMakerImpl.topicMatches("a/#", "a/b/c"));
        assertFalse(MinimalMatchMakerImpl.topicMatches("a/#", "b/c"));
        // "#" is accepted only as the last level, and a wildcard must be a whole level.
        assertFalse(MinimalMatchMakerImpl.isValidSubscriptionTopic("a/#/b"));
        assertFalse(MinimalMatchMakerImpl.isValidSubscriptionTopic("a/b+"));
        assertTrue(MinimalMatchMakerImpl.isValidSubscriptionTopic("+/b/#"));
    }

    @Test
    public void matchmakerDeliversInOrderWithCatchupAndPurge() throws Exception {
        ConnectorImpl conn = new ConnectorImpl();
        Recorder r = new Recorder();
        conn.dispatcher = new Dispatcher(r, conn);
        MinimalMatchMakerImpl mm = new MinimalMatchMakerImpl();
        SubscriptionInfo s1 = durable("a/#", "d1");
        SubscriptionInfo s2 = durable("a/b", "d2");
        mm.addMatchTarget(s1.rawtopic, null, s1);
        mm.addMatchTarget(s2.rawtopic, null, s2);
        try {
            // A topic that fails validation is refused with a MinimalIOException whose message
            // starts with its error code.
            mm.addMatchTarget(new TopicImpl("a/#/x"), null, new SubscriptionInfo());
            fail();
        } catch (MinimalIOException e) {
            assertTrue(e.getMessage().startsWith("-2048318799 "));
        }
        // Only s2 gets a Tmin entry for publisher 7; after initializeCatchup, getCatchup(7) is
        // false for s2 and true for s1, which has no entry.
        s2.Tmin.set(Long.valueOf(7), 0L);
        s2.initializeCatchup();                       // s2 catches up on publisher 7
        assertFalse(s2.getCatchup(7));
        assertTrue(s1.getCatchup(7));

        // A catch-up message from publisher 7 at tick 1 reaches s1 but not s2, because of s2's
        // catch-up state.
        mm.matchAndDeliver(conn, true, 7, 1, msg("a/b", "m1", 7, 1, true));  // s1 only: s2 in catch-up
        mm.matchAndDeliver(conn, false, 0, 0, msg("a/c", "m2", 7, 2, false)); // s1 only: topic
        // Changing s2's state for publisher 7 lets the next catch-up message reach both
        // subscriptions, so m3 is queued twice.
        s2.changeCatchup(Long.valueOf(7), true);
        mm.matchAndDeliver(conn, true, 7, 3, msg("a/b", "m3", 7, 3, true));  // both
        assertFalse(mm.doesThisMatch(conn, s2, msg("a/c", "x", 0, 0, false)));

        // Until now everything was only queued; the dispatcher thread delivers it in queue order.
        Thread t = new Thread(conn.dispatcher);
        t.start();
        assertEquals(4, r.await(4).size());
        assertEquals("[m1, m2, m3, m3]", r.got.toString());
        // The delivered clock maps publisher 7 to tick 3, the last tick s1 received.
        assertEquals("{7=3}", s1.Delivered.toString()); // delivered clock moved, latest = last event
        assertEquals("m3", new String(((MessageImpl) s1.latest).getBody()));

        // purgeQ drops only the removed subscription's queued events; null = connection dropped
        synchronized (conn.dispatcher) {
            // All four steps run while holding the dispatcher's monitor, so purgeQ(s1) acts on a
            // queue that still holds p1; the result shows p1 removed, the gap for s2 delivered and
            // the null entry reported through exception as "dropped".
            conn.newMessageForClient(s1, conn.constructMessageImpl(msg("a/b", "p1", 0, 0, false)));
            MessageImpl gap = new MessageImpl();
            gap.gapMsg = true;
            conn.newMessageForClient(s2, gap);
            conn.dispatcher.purgeQ(s1);
            conn.dispatcher.enqueue(null);
        }
        assertEquals("[m1, m2, m3, m3, gap, dropped]", r.await(6).toString());
        // shutdown must end the dispatcher thread within the 5-second join.
        conn.dispatcher.shutdown();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    /**
     * Config class read by field name: three fields match BaseConfig settings and one matches
     * none; EXPECTED_MESSAGE_SIZE as a String checks conversion to BaseConfig's int.
     */
    public static class MyConfig {
        public static int CLIENT_PING_INTERVAL = 1500;
        public static String EXPECTED_MESSAGE_SIZE = "8192";
        public static boolean ENABLE_TCP_NODELAY = false;
        public static String NOT_A_SETTING = "x";
    }

    @Test
    public void initializeTakesConfigClassFields() {
        // The current values are saved so finally can restore them; AUTH_PROTOCOLS is only read,
        // since MyConfig has no such field and the value must stay as it was.
        BaseConfig g = BaseConfig.getBaseConfig();
        long ping = g.CLIENT_PING_INTERVAL;
        int size = g.EXPECTED_MESSAGE_SIZE;
        boolean nodelay = g.ENABLE_TCP_NODELAY;
        String auth = g.AUTH_PROTOCOLS;
        try {
            ConnectorImpl.initialize(MyConfig.class);
            assertEquals(1500L, g.CLIENT_PING_INTERVAL);
            assertEquals(8192, g.EXPECTED_MESSAGE_SIZE);
            assertFalse(g.ENABLE_TCP_NODELAY);
            assertEquals(auth, g.AUTH_PROTOCOLS);
            // With noMoreChanges set, a further initialize throws IllegalStateException; finally
            // clears the flag so other tests can still configure.
            BaseConfig.noMoreChanges = true;
            try {
                BaseConfig.initialize(MyConfig.class, null);
                fail();
            } catch (IllegalStateException frozen) {
            }
        } finally {
            BaseConfig.noMoreChanges = false;
            g.CLIENT_PING_INTERVAL = ping;
            g.EXPECTED_MESSAGE_SIZE = size;
            g.ENABLE_TCP_NODELAY = nodelay;
        }
    }
}
