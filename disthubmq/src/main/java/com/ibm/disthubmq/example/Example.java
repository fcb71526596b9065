package com.ibm.disthubmq.example;

import com.ibm.disthubmq.client.Checkpoint;
import com.ibm.disthubmq.client.Event;
import com.ibm.disthubmq.client.Message;
import com.ibm.disthubmq.client.SubscriptionListener;
import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.impl.client.ConnectorImpl;
import com.ibm.disthubmq.impl.client.MessageImpl;

import com.ibm.disthubmq.impl.multicast.MulticastTopic;
import com.ibm.disthubmq.impl.multicast.client.ClientBridge;
import com.ibm.disthubmq.impl.multicast.client.MulticastException;
import com.ibm.disthubmq.impl.multicast.client.MulticastMessageReceiver;

import java.io.IOException;
import java.net.InetAddress;

/**
   The library's short example. It connects to a broker, subscribes to a topic, publishes the
   messages given on the command line and prints what its listener receives:
   <pre>
   Example [-durable] host port user password topic message...
   Example -multicast group topic [seconds]
   </pre>
   With -durable the subscription is durable: the first half of the messages is received, the
   subscription is checkpointed and deactivated, the rest is published while it is inactive, and
   reactivating it from the checkpoint brings those in. With the system property example.keystore
   (a JKS keystore, passphrase in the system property example.passphrase) it authenticates over
   SSL. With -multicast it joins the multicast streams of the topic announced on the group from
   this machine and prints their messages for a while (no broker needed).
 */
public class Example implements SubscriptionListener {

    private int received;
    private volatile boolean closing;

    public synchronized void onMessage(Message m) {
        System.out.println("received on " + m.getTopic() + ": " + new String(m.getBody()));
        received++;
        notifyAll();
    }

    public void onEvent(Event e) {
        System.out.println("event: " + e);
    }

    public void exception(IOException e) {
        if (!closing) System.out.println("connection dropped: " + e.getMessage());
    }

    /** Waits up to 5 s until n messages were received. */
    synchronized boolean await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (received < n && System.currentTimeMillis() < end) wait(100);
        return received >= n;
    }

    /** Receives the multicast streams of a topic: -multicast group topic [seconds]. */
    static void multicast(String[] args) throws Exception {
        ClientBridge bridge = ClientBridge.getInstance(System.getProperties());
        MulticastTopic t = new MulticastTopic(args[2], null, args[1], false);
        MulticastMessageReceiver r = new MulticastMessageReceiver() {
            public void onMessage(String topic, byte[] m) {
                System.out.println("multicast on " + topic + ": " + new String(m));
            }

            public void onException(MulticastException e) {
                System.out.println("multicast exception: " + e.getMessage());
            }
        };
        bridge.registerTopic(t, InetAddress.getLoopbackAddress(), r);
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 10));
        bridge.deregisterTopic(r, InetAddress.getLoopbackAddress(), t);
        bridge.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 2 && args[0].equals("-multicast")) {
            multicast(args);
            return;
        }
        boolean durable = args.length > 0 && args[0].equals("-durable");
        int a = durable ? 1 : 0;
        if (args.length < a + 6) {
            System.out.println("usage: Example [-durable] host port user password topic message...\n"
                               + "       Example -multicast group topic [seconds]");
            return;
        }
        Example listener = new Example();
        if (System.getProperty("example.keystore") != null) {
            BaseConfig g = BaseConfig.getBaseConfig();
            g.AUTH_PROTOCOLS = "SSL";
            g.SSL_KEYRING_FILE = System.getProperty("example.keystore");
            g.SSL_PASSPHRASE_LOADER = "com.ibm.disthubmq.broker.reference.PassphraseLoader";
            g.SSL_PASSPHRASE_ARGS = "property:example.passphrase";
        }
        ConnectorImpl c = durable
            ? new ConnectorImpl(args[a], null, Integer.parseInt(args[a + 1]), args[a + 2], args[a + 3], listener, true, null)
            : new ConnectorImpl(args[a], null, Integer.parseInt(args[a + 1]), args[a + 2], args[a + 3],
                                (com.ibm.disthubmq.client.Listener) listener, true, null);
        Topic topic = c.createTopic(args[a + 4]);
        int first = a + 5, count = args.length - first;
        c.startDelivery();
        if (!durable) {
            c.subscribe(topic, null);
            for (int i = first; i < args.length; i++) c.send(new MessageImpl(topic, args[i].getBytes()));
            listener.await(count);
        } else {
            String id = c.newSubscription(topic, null);
            System.out.println("durable subscription " + id);
            int half = (count + 1) / 2;
            for (int i = 0; i < half; i++) c.send(new MessageImpl(topic, args[first + i].getBytes()));
            listener.await(half);
            Checkpoint cp = c.checkpoint(null, id);
            c.deactivate(id);
            System.out.println("deactivated; publishing " + (count - half) + " more");
            for (int i = half; i < count; i++) c.send(new MessageImpl(topic, args[first + i].getBytes()));
            c.reactivate(id, cp);
            System.out.println("reactivated from the checkpoint");
            listener.await(count);
            c.unsubscribe(id);
        }
        System.out.println(listener.received + " of " + count + " messages received");
        listener.closing = true; // a durable connection reports its own close as a drop
        c.close(false);
    }
}
