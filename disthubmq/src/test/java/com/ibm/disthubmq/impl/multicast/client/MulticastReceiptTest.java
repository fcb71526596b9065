/*
 * Drives multicast receipt through one shared RMMClientBridge. Receivers register for a topic or a
 * partition label with a source address, a StandInSender sends to a group on loopback UDP, and the
 * bridge binds a stream handler per topic, group and source and passes each packet to the
 * onMessage of every registered receiver. Packet loss and heartbeat silence reach onException. The
 * bridge is made once in start with a 1000 ms heartbeat timeout and shut down in stop, and each
 * test takes its own group from a free port so streams do not mix. The helpers poll the bridge's
 * streamHandlers and a handler's listenerBuffers under their monitors to wait for binding and
 * buffering, which happen asynchronously.
 */
package com.ibm.disthubmq.impl.multicast.client;

import com.ibm.disthubmq.impl.multicast.MulticastTopic;
import com.ibm.rmm.receiver.RMReceiver;
import com.ibm.rmm.receiver.StandInSender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Job C9: multicast receipt through ClientBridge over the rmm stand-in (loopback UDP). */
public class MulticastReceiptTest {

    /**
     * Shared by every test; set once in start.
     */
    static RMMClientBridge bridge;
    static final InetAddress SOURCE = InetAddress.getLoopbackAddress();

    static class Rec implements MulticastMessageReceiver {
        /**
         * Unbounded queues filled by the bridge's callbacks and read on the test thread.
         */
        final BlockingQueue<String> msgs = new LinkedBlockingQueue<>();
        final BlockingQueue<MulticastException> errors = new LinkedBlockingQueue<>();

        public void onMessage(String topic, byte[] msg) {
            msgs.add(topic + ":" + new String(msg, StandardCharsets.UTF_8));
        }

        public void onException(MulticastException e) {
            errors.add(e);
        }

        /**
         * Returns null after 5 seconds, so a missing message fails the next assertEquals.
         */
        String next() throws InterruptedException {
            return msgs.poll(5, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Properties props = new Properties();
        // A heartbeat timeout that is no number must make getInstance throw IOException.
        props.setProperty(RMMClientBridge.HEARTBEAT_TIMEOUT, "soon");
        try {
            ClientBridge.getInstance(props);
            fail("bridge initialised with a heartbeat timeout that is no number");
        } catch (IOException expected) {
        }
        // a failed init leaves no bridge behind: this call initialises a new one (silence test)
        props.setProperty(RMMClientBridge.HEARTBEAT_TIMEOUT, "1000");
        // packetLossAndSilenceReachOnException relies on this 1000 ms timeout to see a silence
        // error within its 5-second poll.
        bridge = (RMMClientBridge) ClientBridge.getInstance(props);
    }

    @AfterClass
    public static void stop() {
        bridge.shutdown();
    }

    static String freeGroup() throws Exception {
        // Binding port 0 makes the system pick a free port; its number, as a string, becomes the
        // group, and the socket is closed before the group is used.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(SOURCE, 0))) {
            return String.valueOf(s.getLocalPort());
        }
    }

    static void send(StandInSender s, String msg) throws Exception {
        s.send(msg.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void registerDeliverDeregister() throws Exception {
        String group = freeGroup();
        MulticastTopic t = new MulticastTopic("c9/prices", null, group, false);
        Rec a = new Rec(), b = new Rec();
        assertTrue(bridge.registerTopic(t, SOURCE, a));
        // Registering the same receiver twice succeeds both times, and both registrations count.
        assertTrue(bridge.registerTopic(t, SOURCE, a));
        assertTrue(bridge.registerTopic(t, SOURCE, b));
        StandInSender s = new StandInSender(group, "c9/prices", null);
        // the stream is joined through its announcement relayed as a control message
        bridge.onControlMessage(s.announcement(), null);
        send(s, "m1");
        send(s, "m2");
        // Every receiver gets every message, in send order.
        assertEquals("c9/prices:m1", a.next());
        assertEquals("c9/prices:m2", a.next());
        assertEquals("c9/prices:m1", b.next());
        assertEquals("c9/prices:m2", b.next());
        // a was registered twice: one deregistration keeps it
        assertTrue(bridge.deregisterTopic(a, SOURCE, t));
        send(s, "m3");
        assertEquals("c9/prices:m3", a.next());
        assertEquals("c9/prices:m3", b.next());
        // The second deregistration removes a, and a third finds nothing and returns false.
        assertTrue(bridge.deregisterTopic(a, SOURCE, t));
        assertFalse(bridge.deregisterTopic(a, SOURCE, t));
        send(s, "m4");
        assertEquals("c9/prices:m4", b.next());
        // a receives nothing after its last deregistration.
        assertTrue(a.msgs.isEmpty());
        assertTrue(bridge.deregisterTopic(b, SOURCE, t));
        // When the last receiver leaves, the handler keyed topic@group@source address is removed.
        assertFalse(bridge.streamHandlers.containsKey("c9/prices@" + group + "@" + SOURCE.getHostAddress()));
        s.close();
    }

    @Test
    public void partitionLabelBindsBuffersAndReplays() throws Exception {
        String group = freeGroup(), host = SOURCE.getHostAddress();
        // Registered by partition label only, with no topic, so messages that arrive before the
        // topic is known are held in a buffer for each receiver.
        MulticastTopic label = new MulticastTopic(null, "L", group, false);
        Rec p = new Rec();
        assertTrue(bridge.registerTopic(label, SOURCE, p));
        StandInSender s1 = new StandInSender(group, "c9/part", "L");
        s1.announce();
        send(s1, "p1");
        send(s1, "p2");
        // waitFor blocks until the announced stream is bound, then waitForBuffer until p's buffer
        // holds both messages.
        waitForBuffer(waitFor("c9/part@" + group + "@" + host), p, 2);
        // the topic is known now: registering for it replays the buffer in order
        MulticastTopic t = new MulticastTopic("c9/part", null, group, false);
        assertTrue(bridge.registerTopic(t, SOURCE, p));
        // p3, sent after registration, must come after the replayed p1 and p2.
        send(s1, "p3");
        assertEquals("c9/part:p1", p.next());
        assertEquals("c9/part:p2", p.next());
        assertEquals("c9/part:p3", p.next());
        assertTrue(bridge.deregisterTopic(p, SOURCE, t));
    }

    @Test
    public void removingAPendingOnlyReceiverKeepsTheRegisteredOnes() throws Exception {
        RMReceiver receiver = new RMReceiver(freeGroup(), 1000);
        PartitionStreamHandler h = new PartitionStreamHandler("L", false, SOURCE, receiver, bridge, "g");
        // A message before any receiver must not fail.
        h.onMessage("before any receiver".getBytes(StandardCharsets.UTF_8));
        Rec registered = new Rec(), pending = new Rec();
        h.addMulticastMessageReceiver(registered);
        h.addPartitionMulticastMessageReceiver(pending);
        // Removing the pending receiver must leave the registered one, so the count stays 1.
        h.removeMulticastMessageReceiver(pending);
        assertEquals(1, h.getListenerCount());
        h.close();
        receiver.close();
    }

    /**
     * Gives up silently after 5 seconds; the assertions that follow then fail.
     */
    static void waitForBuffer(Object handler, Rec p, int n) throws InterruptedException {
        PartitionStreamHandler h = (PartitionStreamHandler) handler;
        long end = System.currentTimeMillis() + 5000;
        while (bufferSize(h, p) < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static int bufferSize(PartitionStreamHandler h, Rec p) {
        // The buffer for p is read while holding partitionListeners; a missing buffer counts as 0.
        synchronized (h.partitionListeners) {
            Object b = h.listenerBuffers.get(p);
            return b == null ? 0 : ((com.ibm.disthubmq.impl.util.FastVector) b).size();
        }
    }

    /**
     * Checks every 10 ms for up to 5 seconds, locking streamHandlers for each check; on timeout
     * fail throws, so null is never returned.
     */
    static Object waitFor(String key) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (bridge.streamHandlers) {
                if (bridge.streamHandlers.containsKey(key)) {
                    return bridge.streamHandlers.get(key);
                }
            }
            Thread.sleep(10);
        }
        fail("not bound: " + key);
        return null;
    }

    @Test
    public void packetLossAndSilenceReachOnException() throws Exception {
        String group = freeGroup();
        MulticastTopic t = new MulticastTopic("c9/loss", null, group, true);
        Rec e = new Rec();
        assertTrue(bridge.registerTopic(t, SOURCE, e));
        StandInSender s = new StandInSender(group, "c9/loss", null);
        s.announce();
        send(s, "l1");
        // lose(2) skips two messages, so the receiver sees l1 then l4 and a
        // MulticastPacketLossException whose message ends with the count.
        s.lose(2);
        send(s, "l4");
        assertEquals("c9/loss:l1", e.next());
        assertEquals("c9/loss:l4", e.next());
        MulticastException loss = e.errors.poll(5, TimeUnit.SECONDS);
        assertTrue(loss instanceof MulticastPacketLossException && loss.getMessage().endsWith(" (2)"));
        // silent for longer than the heartbeat timeout (1 s)
        assertTrue(e.errors.poll(5, TimeUnit.SECONDS) instanceof MulticastHeartbeatTimeoutException);
        assertTrue(bridge.deregisterTopic(e, SOURCE, t));
        s.close();
    }
}
