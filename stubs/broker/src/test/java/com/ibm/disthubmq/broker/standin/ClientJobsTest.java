package com.ibm.disthubmq.broker.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.disthubmq.broker.reference.security.RealSecurity;
import com.ibm.disthubmq.client.Checkpoint;
import com.ibm.disthubmq.client.Event;
import com.ibm.disthubmq.client.Listener;
import com.ibm.disthubmq.client.Message;
import com.ibm.disthubmq.client.SubscriptionListener;
import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.impl.client.ConnectorImpl;
import com.ibm.disthubmq.impl.client.MessageImpl;
import com.ibm.disthubmq.impl.client.MinimalIOException;
import com.ibm.disthubmq.impl.formats.MessageHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
   The client jobs C1-C8 end to end: the library's ConnectorImpl against the broker stand-in in
   this JVM on a loopback port.
 */
public class ClientJobsTest {

    private final List<Broker> brokers = new ArrayList<Broker>();
    private final List<ConnectorImpl> conns = new ArrayList<ConnectorImpl>();
    private int port;

    /** Records bodies, "gap"/"silence" events and "dropped" in arrival order. */
    static class Rec implements SubscriptionListener {
        final List<String> got = new ArrayList<String>();
        IOException dropped;

        public synchronized void onMessage(Message m) {
            got.add(new String(m.getBody()));
            notifyAll();
        }

        public synchronized void onEvent(Event e) {
            got.add(e.isGap() ? "gap" : e.isSilence() ? "silence" : "?");
            notifyAll();
        }

        public synchronized void exception(IOException e) {
            dropped = e;
            got.add("dropped");
            notifyAll();
        }

        synchronized List<String> await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (got.size() < n && System.currentTimeMillis() < end) wait(50);
            return new ArrayList<String>(got);
        }
    }

    private Broker start(Broker b) throws IOException {
        brokers.add(b);
        port = b.start();
        return b;
    }

    private Broker broker(String... settings) throws IOException {
        return start(new Broker(props(settings)));
    }

    private static Properties props(String... settings) {
        Properties p = new Properties();
        p.setProperty("broker.port", "0");
        p.setProperty("broker.users", "alice:secret,bob:pw");
        for (int i = 0; i < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
        return p;
    }

    private ConnectorImpl plain(Listener l, BaseConfig cfg) throws IOException {
        ConnectorImpl c = new ConnectorImpl("127.0.0.1", null, port, "alice", "secret", l, true, cfg);
        conns.add(c);
        return c;
    }

    private ConnectorImpl durable(SubscriptionListener l) throws IOException {
        ConnectorImpl c = new ConnectorImpl("127.0.0.1", null, port, "bob", "pw", l, true, null);
        conns.add(c);
        return c;
    }

    private static void send(ConnectorImpl c, Topic t, String... bodies) throws IOException {
        for (String b : bodies) c.send(new MessageImpl(t, b.getBytes()));
    }

    /** The exception's message starts with the reason id given to ExceptionBuilder. */
    private static void assertReason(int id, Throwable e) {
        assertEquals(String.valueOf(id), e.getMessage().split(" ")[0]);
    }

    @After
    public void tearDown() {
        for (ConnectorImpl c : conns) c.close(true);
        for (Broker b : brokers) b.stop();
        BaseConfig g = BaseConfig.getBaseConfig();
        g.ENABLE_QOP_SECURITY = false;
        g.AUTH_PROTOCOLS = "PASSWORD";
    }

    @Test
    public void c1ConnectAndAuthenticate() throws Exception {
        broker();
        ConnectorImpl c = plain(new Rec(), null);
        assertNotNull(c.getClientId());
        assertNotNull(c.getPublisherId());
        assertTrue(c.createTemporaryTopic("q").toString().startsWith("\u0001TEMP/"));
        try {
            new ConnectorImpl("127.0.0.1", null, port, "alice", "wrong", (Listener) new Rec(), true, null);
            fail("wrong password admitted");
        } catch (IOException expected) {
        }
        // by principal, with a listener that is no SubscriptionListener
        conns.add(new ConnectorImpl("127.0.0.1", null, port, new RealSecurity().createPrincipal("alice", "secret"),
                                    new Listener() {
                                        public void onMessage(Message m) {}
                                        public void exception(IOException e) {}
                                    }, true, null));
    }

    @Test
    public void c2PublishReceiveStopUnsubscribe() throws Exception {
        broker();
        Rec ra = new Rec(), rb = new Rec();
        ConnectorImpl a = plain(ra, null), b = plain(rb, null);
        Topic t = a.createTopic("news/sport");
        int ida = a.subscribe(a.createTopic("news/+"), null);
        b.subscribe(b.createTopic("news/#"), "ignored selector");
        a.startDelivery();
        b.startDelivery();
        send(a, t, "1", "2", "3");
        send(a, a.createTopic("weather"), "no one");
        Thread.sleep(200);
        assertEquals(Arrays.asList("1", "2", "3"), ra.await(3));
        assertEquals(Arrays.asList("1", "2", "3"), rb.await(3));

        a.stopDelivery();
        send(b, t, "held");
        Thread.sleep(300);
        assertEquals(3, ra.got.size());
        a.startDelivery();
        assertEquals("held", ra.await(4).get(3));

        a.unsubscribe(ida);
        send(b, t, "after");
        assertEquals("after", rb.await(5).get(4));
        assertEquals(4, ra.got.size());
    }

    @Test
    public void c3TemporaryTopics() throws Exception {
        broker();
        Rec ra = new Rec();
        ConnectorImpl a = plain(ra, null), b = plain(new Rec(), null);
        Topic tmp = a.createTemporaryTopic("replies");
        a.subscribe(tmp, null);
        a.startDelivery();
        send(b, tmp, "reply");
        assertEquals(Arrays.asList("reply"), ra.await(1));
        try {
            b.subscribe(tmp, null);
            fail("foreign temporary topic admitted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(timeout = 15000)
    public void c4DurableSubscriptions() throws Exception {
        broker();
        Rec r = new Rec();
        ConnectorImpl d = durable(r), p = durable(new Rec());
        d.setClientId("reader");
        Topic t = d.createTopic("orders/new");
        String id = d.newSubscription(t, null);
        d.startDelivery();
        Checkpoint cp0 = d.checkpoint(null, id);
        send(p, t, "m1", "m2");
        assertEquals(Arrays.asList("m1", "m2"), r.await(2));
        Checkpoint cp1 = d.checkpoint(null, id);
        assertNotNull(d.checkpoint(null, id, cp0));              // incremental
        d.release(id, cp1);                                      // m1, m2 are gone from the broker
        d.deactivate(id);
        send(p, t, "m3");
        send(p, p.createTopic("orders/old"), "not for it");
        assertEquals(id + " orders/new ", d.querySubscriptions(t, null)[0]);

        d.reactivate(id, cp0);                                   // from before the release
        assertEquals(Arrays.asList("m1", "m2", "gap", "m3", "silence"), r.await(5));
        send(p, t, "m4");                                        // caught up: live again
        assertEquals("m4", r.await(6).get(5));
        d.unsubscribe(id);
        assertEquals(0, d.querySubscriptions(t, null).length);
        try {
            d.reactivate(id, cp1);
            fail("reactivated a removed subscription");
        } catch (MinimalIOException e) {
            assertReason(-1725415636, e);
        }
        try {
            d.deactivate("nosuch:1");
            fail("deactivated an unknown subscription");
        } catch (MinimalIOException e) {
            assertReason(-468882815, e);
        }
    }

    @Test
    public void c5ClientAndPublisherIds() throws Exception {
        broker();
        ConnectorImpl a = durable(new Rec()), b = durable(new Rec());
        a.setClientId("alpha");
        a.setPublisherId("press");
        assertEquals("alpha", a.getClientId());
        for (boolean pub : new boolean[] {false, true}) {
            try {
                if (pub) b.setPublisherId("press");
                else b.setClientId("alpha");
                fail("duplicate id admitted");
            } catch (MinimalIOException e) {
                assertReason(-2131585332, e);
            }
        }
        a.close(false);
        b.setClientId("alpha");                                  // free again
    }

    @Test
    public void c6ConnectionUpkeep() throws Exception {
        final int[] deafFrom = {Integer.MAX_VALUE};             // connections from this number hear nothing
        start(new Broker(props("broker.pingInterval", "100")) {
            protected BrokerConnection newConnection(Socket s) {
                return new BrokerConnection(this, s) {
                    protected void write(MessageHandle m) throws IOException {
                        if (number < deafFrom[0]) super.write(m);
                    }
                };
            }
        });
        Rec r = new Rec();
        BaseConfig cfg = new BaseConfig();
        cfg.ENABLE_CLIENT_FLOW_CONTROL = true;
        ConnectorImpl c = plain(r, cfg);
        Topic t = c.createTopic("flow");
        c.subscribe(t, null, 1);
        c.startDelivery();
        c.setMaxWindowSize(4);
        c.advanceRecvWindow(2);                                  // the broker may send 2 messages
        Thread.sleep(400);                                       // broker pings answered meanwhile
        send(c, t, "1", "2", "3", "4", "5");
        assertEquals(Arrays.asList("1", "2"), r.await(2));
        Thread.sleep(300);
        c.advanceRecvWindow(2);
        assertEquals(Arrays.asList("1", "2", "3", "4"), r.await(4));
        Thread.sleep(300);
        assertEquals(4, r.got.size());
        assertNotNull(c.getFeatureSet().get("durable"));

        ConnectorImpl other = plain(new Rec(), null);
        other.close(false);                                      // disconnect handshake
        assertEquals(1, brokers.get(0).connections.size());

        BaseConfig ping = new BaseConfig();
        ping.CLIENT_PING_INTERVAL = 150;
        Rec unthreaded = new Rec();                              // nothing reads: the monitor drops it
        conns.add(new ConnectorImpl("127.0.0.1", null, port, "alice", "secret", (Listener) unthreaded, false, ping));
        assertEquals("dropped", unthreaded.await(1).get(0));
        final Waiting waiting = new Waiting(port);
        conns.add(waiting);
        final IOException[] waited = new IOException[1];
        Thread waiter = new Thread() {
            public void run() {
                try {
                    waiting.awaitFeature("no such feature");
                } catch (IOException e) {
                    waited[0] = e;
                }
            }
        };
        waiter.start();
        Rec dead = new Rec();
        plain(dead, ping);
        deafFrom[0] = 5;                                         // the broker goes silent for it
        assertEquals("dropped", dead.await(1).get(0));
        assertReason(-46578067, dead.dropped.getCause());  // the monitor's timeout

        brokers.get(0).stop();                                   // a dropped connection
        assertEquals("dropped", r.await(5).get(4));
        waiter.join(5000);
        assertNotNull("still waiting for the feature", waited[0]);
    }

    /** Waits for a feature of the broker's feature exchange. */
    static class Waiting extends ConnectorImpl {
        Waiting(int port) throws IOException {
            super("127.0.0.1", null, port, "alice", "secret", (Listener) new Rec(), true, null);
        }

        void awaitFeature(String feature) throws IOException {
            waitForFeatureExchange(feature);
        }
    }

    /** A broker that records the qop of each message frame it writes and can spoil the next one. */
    static class ProtectingBroker extends Broker {
        final List<Byte> qops = java.util.Collections.synchronizedList(new ArrayList<Byte>());
        volatile boolean tamper;

        ProtectingBroker(Properties p) throws IOException {
            super(p);
        }

        protected BrokerConnection newConnection(Socket s) {
            return new BrokerConnection(this, s) {
                protected void write(MessageHandle m) throws IOException {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    sec.send(b, m, this);
                    byte[] f = b.toByteArray();
                    int last = 0;
                    for (int i = 0; i < f.length; i += ByteBuffer.wrap(f, i + 2, 4).getInt()) last = i;
                    if (m.getChoice(149) == 1) {
                        qops.add(Byte.valueOf(f[last + 6]));
                        if (tamper) {
                            tamper = false;
                            f[f.length - 1] ^= 1;
                        }
                    }
                    out.write(f);
                    out.flush();
                }
            };
        }
    }

    @Test
    public void c7MessageProtection() throws Exception {
        ProtectingBroker b = new ProtectingBroker(props("broker.qop", "true", "broker.topic.qop", "secret/#=14;#=6"));
        start(b);
        Rec r = new Rec();
        ConnectorImpl c = plain(r, null);                        // the broker's "qop" answer turns QOP on
        assertTrue(BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY);
        Topic open = c.createTopic("open/x"), secret = c.createTopic("secret/x");
        c.subscribe(c.createTopic("#"), null);
        c.startDelivery();
        send(c, open, "integrity");
        send(c, secret, "privacy");
        assertEquals(Arrays.asList("integrity", "privacy"), r.await(2));
        assertEquals(Arrays.asList(Byte.valueOf((byte) 6), Byte.valueOf((byte) 14)), b.qops);

        b.tamper = true;
        send(c, secret, "spoilt");
        assertEquals(Arrays.asList("integrity", "privacy", "dropped"), r.await(3));
    }

    @Test
    public void c8Ssl() throws Exception {
        File ks = File.createTempFile("disthub", ".jks");
        ks.delete();
        Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
            "RSA", "-keysize", "2048", "-alias", "disthub", "-dname", "CN=disthub", "-validity", "2",
            "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start();
        assertEquals(0, k.waitFor());
        ks.deleteOnExit();
        broker("broker.ssl.keystore", ks.getPath(), "broker.ssl.passphrase", "secret");
        System.setProperty("disthub.test.passphrase", "secret");
        BaseConfig g = BaseConfig.getBaseConfig();
        g.AUTH_PROTOCOLS = "SSL";
        g.SSL_KEYRING_FILE = ks.getPath();
        g.SSL_PASSPHRASE_LOADER = "com.ibm.disthubmq.broker.reference.PassphraseLoader";
        g.SSL_PASSPHRASE_ARGS = "property:disthub.test.passphrase";
        try {
            g.SSL_CIPHER_SUITES = "TLS_AES_128_GCM_SHA256";
            Rec r = new Rec();
            ConnectorImpl c = plain(r, null);
            Topic t = c.createTopic("over/ssl");
            c.subscribe(t, null);
            c.startDelivery();
            send(c, t, "authenticated over SSL");
            assertEquals(Arrays.asList("authenticated over SSL"), r.await(1));

            g.SSL_CIPHER_SUITES = "TLS_NO_SUCH_SUITE";
            try {
                plain(new Rec(), null);
                fail("unknown cipher suite accepted");
            } catch (IOException expected) {
            }
        } finally {
            g.SSL_CIPHER_SUITES = null;
            g.SSL_KEYRING_FILE = null;
        }
    }
}
