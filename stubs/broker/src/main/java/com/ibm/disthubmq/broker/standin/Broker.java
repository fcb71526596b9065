/*
 * STAND-IN for the real broker of the publish/subscribe system (a server that can't be had here).
 * A small working broker: it accepts client connections on a loopback port, authenticates them
 * through BrokerSecurity, speaks the client's wire format through the library's own format classes
 * (SchemaRegistry, MessageHandle, Framing), routes published messages to every matching
 * subscription of every connection, and keeps durable subscriptions in memory.
 */
package com.ibm.disthubmq.broker.standin;

import com.ibm.disthubmq.impl.client.MinimalMatchMakerImpl;
import com.ibm.disthubmq.impl.formats.MessageHandle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
   The broker: settings, the accept loop and the state shared by all connections (ids in use,
   publishers and their stamps, durable subscriptions). Every change of that state and every
   routing decision happens under the Broker's monitor, so all connections see one order.
   <P>
   Settings (system properties when started from main, or the Properties handed to the
   constructor; all optional): broker.port (0 = any free port), broker.host (bind address,
   127.0.0.1), broker.users ("name:password,..."), broker.usersFile (a properties file
   name=password), broker.qop (true = every client uses message protection), broker.ssl.keystore
   and broker.ssl.passphrase (admit the SSL protocol), broker.pingInterval (ms, 0 = no broker
   pings), broker.features ("name:version:comment,..."), broker.topic.KEY ("pattern=value;..."
   topic property KEY, first matching pattern wins; broker.topic.qop sets a topic's qop),
   broker.maxFrame (largest frame taken, 1049600), broker.verbose (true = trace every message).
 */
public class Broker implements Runnable {

    static final String DEFAULT_FEATURES = "durable:1.2:durable subscriptions,window:1.2:receive window,"
        + "qop:1.2:message protection,temporary:1.2:temporary topics";

    final Properties settings;
    final BrokerSecurity security;
    final boolean verbose;
    final long pingInterval;
    /** number of this broker run, the first number of every temporary topic prefix */
    final int instance = (int) (System.currentTimeMillis() / 1000 % 100000);

    private ServerSocket server;
    private Thread pinger;
    private volatile boolean running;

    final List<BrokerConnection> connections = new ArrayList<BrokerConnection>();
    final Map<String, BrokerConnection> clientIds = new HashMap<String, BrokerConnection>();
    final Map<String, BrokerConnection> publisherIds = new HashMap<String, BrokerConnection>();
    /** publishers by publisher id; kept after their connection ends so stamps go on */
    final Map<String, Publisher> publishers = new LinkedHashMap<String, Publisher>();
    final Map<String, Durable> durables = new LinkedHashMap<String, Durable>();
    private int connCount, subCount, durableCount;

    /** A publisher: its number (field 5 of what it sends) and its last stamp (field 6). */
    static class Publisher {
        final long number;
        long stamp;

        Publisher(long number) {
            this.number = number;
        }
    }

    /** One retained message of a durable subscription. */
    static class Retained {
        final long pub, stamp;
        final byte[] frame;

        Retained(long pub, long stamp, byte[] frame) {
            this.pub = pub;
            this.stamp = stamp;
            this.frame = frame;
        }
    }

    /**
       A durable subscription. It keeps every matching message until the client releases it
       (active or not), so a reactivation from an older checkpoint can replay them; released
       messages are remembered per publisher as lost (-> gap on such a reactivation).
     */
    static class Durable {
        final String reconnId, topic, selector, owner;
        BrokerConnection conn; // the connection it is active on, null = deactivated
        int subId;
        final List<Retained> log = new ArrayList<Retained>();
        final Map<Long, Long> lost = new HashMap<Long, Long>();

        Durable(String reconnId, String topic, String selector, String owner) {
            this.reconnId = reconnId;
            this.topic = topic;
            this.selector = selector;
            this.owner = owner;
        }
    }

    public Broker(Properties settings) throws IOException {
        this.settings = settings;
        verbose = Boolean.parseBoolean(setting("broker.verbose", "false"));
        pingInterval = Long.parseLong(setting("broker.pingInterval", "30000"));
        security = new BrokerSecurity(users(), Boolean.parseBoolean(setting("broker.qop", "false")));
        String ks = setting("broker.ssl.keystore", null);
        if (ks != null) security.enableSSL(ks, setting("broker.ssl.passphrase", ""));
    }

    String setting(String key, String def) {
        return settings.getProperty(key, def);
    }

    private Map<String, String> users() throws IOException {
        Map<String, String> users = new LinkedHashMap<String, String>();
        String file = setting("broker.usersFile", null);
        if (file != null) {
            Properties p = new Properties();
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            for (String n : p.stringPropertyNames()) users.put(n, p.getProperty(n));
        }
        for (String u : setting("broker.users", "").split(",")) {
            int i = u.indexOf(':');
            if (i > 0) users.put(u.substring(0, i).trim(), u.substring(i + 1));
        }
        return users;
    }

    /** Binds the port and starts accepting; returns the port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket(Integer.parseInt(setting("broker.port", "7654")), 50,
                                  InetAddress.getByName(setting("broker.host", "127.0.0.1")));
        running = true;
        Thread t = new Thread(this, "broker-accept");
        t.setDaemon(true);
        t.start();
        if (pingInterval > 0) {
            pinger = new Thread(new Runnable() {
                public void run() {
                    pingLoop();
                }
            }, "broker-ping");
            pinger.setDaemon(true);
            pinger.start();
        }
        log("listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        return server.getLocalPort();
    }

    /** Stops accepting and ends every connection (each client is told the broker is closing). */
    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignore) {
        }
        if (pinger != null) pinger.interrupt();
        List<BrokerConnection> all;
        synchronized (this) {
            all = new ArrayList<BrokerConnection>(connections);
        }
        for (BrokerConnection c : all) c.closing();
    }

    public void run() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(newConnection(s), "broker-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) log("accept failed: " + e);
            }
        }
    }

    /** Makes the handler of an accepted socket. */
    protected BrokerConnection newConnection(Socket s) {
        return new BrokerConnection(this, s);
    }

    private void pingLoop() {
        while (running) {
            try {
                Thread.sleep(pingInterval);
            } catch (InterruptedException e) {
                return;
            }
            List<BrokerConnection> all;
            synchronized (this) {
                all = new ArrayList<BrokerConnection>(connections);
            }
            for (BrokerConnection c : all) c.pingTick();
        }
    }

    void log(String s) {
        System.out.println("broker: " + s);
    }

    // ------------------------------------------------------------------ connection life

    /** Registers an authenticated connection: its numbers and default ids for the grant. */
    synchronized void admit(BrokerConnection c) {
        c.number = ++connCount;
        c.clientId = "C" + instance + "." + c.number;
        c.publisherId = "P" + instance + "." + c.number;
        clientIds.put(c.clientId, c);
        publisherIds.put(c.publisherId, c);
        connections.add(c);
    }

    /** Forgets a connection: its subscriptions end, durable ones are deactivated (state kept). */
    synchronized void remove(BrokerConnection c) {
        if (!connections.remove(c)) return;
        for (BrokerConnection.Sub s : c.subs.values()) {
            if (s.durable != null) s.durable.conn = null;
        }
        c.subs.clear();
        clientIds.remove(c.clientId);
        publisherIds.remove(c.publisherId);
        Publisher p = publishers.get(c.publisherId);
        if (p != null && p.stamp > 0) {
            // the publisher is silent from now on: tell every connection with durable subscriptions
            for (BrokerConnection o : connections) {
                if (o.hasDurable()) o.deliver(o.silence(-1, p.number, p.stamp));
            }
        }
    }

    synchronized int nextSubId() {
        return ++subCount;
    }

    synchronized Publisher publisher(String id) {
        Publisher p = publishers.get(id);
        if (p == null) {
            p = new Publisher(publishers.size() + 1);
            publishers.put(id, p);
        }
        return p;
    }

    Publisher publisherByNumber(long n) {
        for (Publisher p : publishers.values()) if (p.number == n) return p;
        return null;
    }

    // ------------------------------------------------------------------ ids

    /** Sets a client (publisher == false) or publisher id; returns 0 or ConnectorImpl's error code. */
    synchronized int setId(BrokerConnection c, String id, boolean publisher) {
        if (id == null || id.trim().length() == 0) return -22;             // ERROR_INVALID_CPID
        Map<String, BrokerConnection> ids = publisher ? publisherIds : clientIds;
        BrokerConnection holder = ids.get(id);
        if (holder == c) return 0;
        if (holder != null) return -23;                                    // ERROR_DUPLICATE_CPID
        if (publisher ? c.published : c.hasDurable()) return -24;          // ERROR_ILLEGAL_STATE
        if (publisher) {
            ids.remove(c.publisherId);
            c.publisherId = id;
        } else {
            ids.remove(c.clientId);
            c.clientId = id;
        }
        ids.put(id, c);
        return 0;
    }

    // ------------------------------------------------------------------ routing

    static boolean matches(String subscriptionTopic, String topic) {
        return MinimalMatchMakerImpl.topicMatches(subscriptionTopic, topic);
    }

    /**
       Routes a published message: stamps it for its publisher, hands a copy to every connection
       with a matching subscription (in connection order) and retains it for every matching
       durable subscription, active or not.
     */
    synchronized void publish(BrokerConnection from, MessageHandle m) throws IOException {
        String topic = m.getString(4);
        Publisher p = publisher(from.publisherId);
        long stamp = ++p.stamp;
        from.published = true;
        m.setLong(5, p.number);
        m.setLong(6, stamp);
        m.setBoolean(10, true);
        byte[] frame = Wire.encode(m);
        for (BrokerConnection c : connections) c.route(topic, frame);
        for (Durable d : durables.values()) {
            if (matches(d.topic, topic)) d.log.add(new Retained(p.number, stamp, frame));
        }
    }

    /** Publisher numbers and current stamps (the Tmin of a new subscription). */
    Map<Long, Long> currentStamps() {
        Map<Long, Long> r = new LinkedHashMap<Long, Long>();
        for (Publisher p : publishers.values()) r.put(Long.valueOf(p.number), Long.valueOf(p.stamp));
        return r;
    }

    synchronized Durable newDurable(String topic, String selector, String owner) {
        Durable d = new Durable(owner + ":" + (++durableCount), topic, selector, owner);
        durables.put(d.reconnId, d);
        return d;
    }

    /** Drops the retained messages up to the clock; returns false for an unknown subscription. */
    synchronized boolean release(String reconnId, Map<Long, Long> clock) {
        Durable d = durables.get(reconnId);
        if (d == null) return false;
        for (Iterator<Retained> it = d.log.iterator(); it.hasNext(); ) {
            Retained r = it.next();
            Long upTo = clock.get(Long.valueOf(r.pub));
            if (upTo != null && r.stamp <= upTo.longValue()) {
                it.remove();
                Long l = d.lost.get(Long.valueOf(r.pub));
                if (l == null || l.longValue() < r.stamp) d.lost.put(Long.valueOf(r.pub), Long.valueOf(r.stamp));
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ start

    /**
       Starts a broker from the command line: settings are the system properties broker.*
       (see the class comment), optionally read from the properties file named by broker.config.
     */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        String file = System.getProperty("broker.config");
        if (file != null) {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        for (String n : System.getProperties().stringPropertyNames()) {
            if (n.startsWith("broker.")) p.setProperty(n, System.getProperty(n));
        }
        Broker b = new Broker(p);
        b.start();
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }
}
