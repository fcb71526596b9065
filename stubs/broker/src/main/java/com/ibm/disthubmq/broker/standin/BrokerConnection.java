/*
 * STAND-IN broker (see Broker): the broker's side of one client connection -- grant, pings,
 * feature exchange, every control request ConnectorImpl sends, delivery with stop/start and the
 * receive window.
 */
package com.ibm.disthubmq.broker.standin;

import com.ibm.disthubmq.client.MessageBodyHandle;
import com.ibm.disthubmq.impl.client.MinimalMatchMakerImpl;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.PropagationContext;
import com.ibm.disthubmq.impl.util.SimplestSegmentReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
   One client connection. The reader thread (run) authenticates, sends the grant and handles
   what the client sends; a writer thread writes the outbox in order through the connection's
   BrokerSecurity.Connection. Data (messages, and in their order the catch-up/gap/silence signals)
   waits in "held" while delivery is stopped or the receive window is full; control replies go
   straight to the outbox. Everything but messages goes at CONTROL_PRIORITY, which the client's
   receive window does not count, and neither does the broker's.
   Subscriptions and ids are changed under the Broker's monitor.
 */
public class BrokerConnection extends PropagationContext implements Runnable {

    final Broker broker;
    final Socket socket;
    BrokerSecurity.Connection sec;
    OutputStream out;

    int number;
    String clientId, publisherId;
    boolean published;
    /** subscriptions by id, in the order they were made (guarded by broker) */
    final Map<Integer, Sub> subs = new LinkedHashMap<Integer, Sub>();

    // delivery state, guarded by this
    private final LinkedList<MessageHandle> held = new LinkedList<MessageHandle>();
    private final LinkedList<MessageHandle> outbox = new LinkedList<MessageHandle>();
    private boolean started;
    private long window = -1;      // highest message number the client accepts, -1 = no window yet
    private long dataSent;         // messages handed to the outbox (the client counts them too)
    private MessageHandle lastOne; // the last message: after it nothing more is written
    private volatile boolean closed;

    private volatile long lastReceived = System.currentTimeMillis();
    private long lastPing;
    private int missedPings;

    /** One subscription of this connection (selectors are kept by durable subscriptions only). */
    static class Sub {
        final int id;
        final String topic;
        Broker.Durable durable;

        Sub(int id, String topic) {
            this.id = id;
            this.topic = topic;
        }
    }

    protected BrokerConnection(Broker broker, Socket socket) {
        this.broker = broker;
        this.socket = socket;
    }

    String tempPrefix() {
        return "\u0001TEMP/" + broker.instance + "/" + number;
    }

    boolean hasDurable() {
        for (Sub s : subs.values()) if (s.durable != null) return true;
        return false;
    }

    // ------------------------------------------------------------------ reading

    public void run() {
        try {
            sec = broker.security.accept(socket);
        } catch (Exception e) {
            broker.log("login refused from " + socket.getRemoteSocketAddress() + ": " + e.getMessage());
            closeSocket();
            return;
        }
        try {
            out = socket.getOutputStream();
            broker.admit(this);
            broker.log("connection " + number + " user " + sec.getUser() + " client " + clientId
                       + (sec.isQop() ? " (qop)" : ""));
            Thread w = new Thread(new Runnable() {
                public void run() {
                    writeLoop();
                }
            }, "broker-write-" + number);
            w.setDaemon(true);
            w.start();
            sendGrant();
            SimplestSegmentReader rdr = new SimplestSegmentReader(socket.getInputStream(), 4096);
            rdr.setParms((short) 0xCAB1, Integer.parseInt(broker.setting("broker.maxFrame", "1049600")));
            while (!closed) {
                rdr.prepGet(null);
                byte[] f = rdr.get();
                if (f == null) break;
                lastReceived = System.currentTimeMillis();
                MessageHandle m = sec.receive(f);
                if (m != null) received(m);
            }
        } catch (Exception e) {
            if (!closed) broker.log("connection " + number + " dropped: " + e);
        }
        end();
    }

    /** Handles one message from the client. */
    private void received(MessageHandle m) throws IOException {
        int kind = m.getChoice(149);
        if (broker.verbose) broker.log("connection " + number + " <- " + m);
        switch (kind) {
        case 1:
            int sid = m.getChoice(152);
            if (sid == 4 || sid == 5) broker.publish(this, m);
            else notUnderstood();
            break;
        case 2:
            sendControl(Wire.newMessage(3));
            break;
        case 3:
        case 7: // the client's answer to the feature request (it never asks itself)
            break;
        case 9:
            broker.log("connection " + number + " did not understand a message (release "
                       + Integer.toHexString(m.getInt(46)) + ")");
            break;
        case 10:
            control(m);
            break;
        default:
            notUnderstood();
        }
    }

    private void control(MessageHandle m) throws IOException {
        int t = m.getInt(47);
        switch (m.getChoice(162)) {
        case 1:
            subscribe(m, t);
            break;
        case 3:
            unsubscribe(m, t);
            break;
        case 5: {
            synchronized (this) {
                started = true;
                pump();
            }
            sendControl(Wire.newControl(6, t));
            break;
        }
        case 7: {
            synchronized (this) {
                started = false;
            }
            sendControl(Wire.newControl(8, t));
            break;
        }
        case 9: {
            MessageHandle r = Wire.newControl(10, t);
            broker.remove(this);
            synchronized (this) {
                lastOne = r;
            }
            sendControl(r);
            break;
        }
        case 14:
            topicProperties(m, t);
            break;
        case 16:
        case 18: {
            boolean pub = m.getChoice(162) == 18;
            int r = broker.setId(this, m.getString(pub ? 71 : 69), pub);
            MessageHandle reply = Wire.newControl(pub ? 19 : 17, t);
            reply.setInt(pub ? 72 : 70, r);
            sendControl(reply);
            break;
        }
        case 20:
            deactivate(m, t);
            break;
        case 22:
            reactivate(m, t);
            break;
        case 24:
            query(m, t);
            break;
        case 26: {
            boolean ok = broker.release(m.getString(85), Wire.getClock(m, 87));
            if (m.getBoolean(86)) {
                MessageHandle reply = Wire.newControl(27, t);
                reply.setInt(88, ok ? 1 : -1);
                sendControl(reply);
            }
            break;
        }
        case 31:
            synchronized (this) {
                window = m.getLong(99) - 1 + m.getLong(100);
                pump();
            }
            break;
        default:
            notUnderstood();
        }
    }

    // ------------------------------------------------------------------ requests

    /** 0 or the error code for a subscription request (ConnectorImpl itself refuses other modes than 1-4). */
    private int checkSubscribe(String topic) {
        if (topic == null || topic.length() == 0
            || !MinimalMatchMakerImpl.isValidSubscriptionTopic(topic)) return -15; // ERROR_INVALID_SUBJECT_SYNTAX
        if (topic.startsWith("\u0001TEMP/") && !(topic + "/").startsWith(tempPrefix() + "/"))
            return -7;                                                       // ERROR_SUBSCRIBE_NOT_AUTHORIZED
        return 0;
    }

    private void subscribe(MessageHandle m, int t) throws IOException {
        String topic = m.getString(48), sel = m.getString(49);
        int mode = m.getInt(50);
        MessageHandle r = Wire.newControl(2, t);
        synchronized (broker) {
            int code = checkSubscribe(topic);
            if (code < 0) {
                r.setInt(54, code);
                sendControl(r);
                return;
            }
            Sub s = new Sub(broker.nextSubId(), topic);
            Map<Long, Long> tmin = broker.currentStamps();
            if (mode == 4) {
                s.durable = broker.newDurable(topic, sel, clientId);
                s.durable.conn = this;
                s.durable.subId = s.id;
                r.setString(55, s.durable.reconnId);
                Wire.setClock(r, 57, tmin);
            }
            Wire.setClock(r, 56, tmin);
            r.setInt(54, s.id);
            subs.put(Integer.valueOf(s.id), s);
            sendControl(r);
            if (mode == 4) caughtUp(s, tmin.keySet()); // only durable ones start catching up on Tmin
        }
    }

    private void unsubscribe(MessageHandle m, int t) {
        int id = m.getInt(60), result = 1;
        synchronized (broker) {
            if (id == -1 && m.isPresent(62)) {
                Broker.Durable d = broker.durables.get(m.getString(62));
                if (d == null || (d.conn != null && d.conn != this)) result = -1;
                else {
                    if (d.conn == this) subs.remove(Integer.valueOf(d.subId));
                    broker.durables.remove(d.reconnId);
                }
            } else {
                Sub s = subs.remove(Integer.valueOf(id));
                if (s == null) result = -1;
                else if (s.durable != null) s.durable.conn = null; // kept, as deactivated
            }
        }
        MessageHandle r = Wire.newControl(4, t);
        r.setInt(63, result);
        sendControl(r);
    }

    private void deactivate(MessageHandle m, int t) {
        int result = 1;
        synchronized (broker) {
            Broker.Durable d = broker.durables.get(m.getString(73));
            if (d == null || (d.conn != null && d.conn != this)) result = -1;
            else if (d.conn == this) {
                subs.remove(Integer.valueOf(d.subId));
                d.conn = null;
            }
        }
        MessageHandle r = Wire.newControl(21, t);
        r.setInt(74, result);
        sendControl(r);
    }

    /**
       Reactivates a durable subscription from the checkpoint clock (table 78): reply, then as
       catch-up for it alone a gap per publisher whose released messages the checkpoint still
       needed, the retained messages after the checkpoint in their order, a silence per publisher
       that went on without anything for it, and the catch-up-complete signal.
     */
    private void reactivate(MessageHandle m, int t) throws IOException {
        String id = m.getString(75), topic = m.getString(76);
        Map<Long, Long> cp = Wire.getClock(m, 78);
        MessageHandle r = Wire.newControl(23, t);
        synchronized (broker) {
            Broker.Durable d = broker.durables.get(id);
            int code = d == null ? -25 : (d.conn != null || !d.topic.equals(topic)) ? -24 : 0;
            if (code < 0) {                              // ERROR_DS_NOT_EXIST / ERROR_ILLEGAL_STATE
                r.setInt(80, code);
                sendControl(r);
                return;
            }
            Sub s = new Sub(broker.nextSubId(), d.topic);
            s.durable = d;
            d.conn = this;
            d.subId = s.id;
            subs.put(Integer.valueOf(s.id), s);
            Map<Long, Long> tmin = new LinkedHashMap<Long, Long>(cp);
            for (Long pub : broker.currentStamps().keySet()) {
                if (!tmin.containsKey(pub)) tmin.put(pub, Long.valueOf(0L));
            }
            r.setInt(80, s.id);
            r.setString(79, d.reconnId);
            Wire.setClock(r, 81, tmin);
            sendControl(r);

            Map<Long, Long> last = new HashMap<Long, Long>(tmin);
            for (Map.Entry<Long, Long> e : d.lost.entrySet()) {
                if (e.getValue().longValue() > last.get(e.getKey()).longValue()) {
                    deliver(gap(s.id, e.getKey().longValue(), e.getValue().longValue()));
                    last.put(e.getKey(), e.getValue());
                }
            }
            for (Broker.Retained x : d.log) {
                if (x.stamp > tmin.get(Long.valueOf(x.pub)).longValue()) {
                    MessageHandle c = Wire.decode(x.frame);
                    c.setInt(32, s.id);
                    deliver(c);
                    last.put(Long.valueOf(x.pub), Long.valueOf(x.stamp));
                }
            }
            for (Map.Entry<Long, Long> e : last.entrySet()) {
                Broker.Publisher p = broker.publisherByNumber(e.getKey().longValue());
                if (p != null && p.stamp > e.getValue().longValue()) deliver(silence(s.id, p.number, p.stamp));
            }
            caughtUp(s, tmin.keySet());
        }
    }

    private void query(MessageHandle m, int t) {
        String topic = m.getString(82), sel = m.getString(83);
        MessageHandle r = Wire.newControl(25, t);
        List<MessageBodyHandle> rows = new ArrayList<MessageBodyHandle>();
        synchronized (broker) {
            for (Broker.Durable d : broker.durables.values()) {
                if (!d.owner.equals(clientId)) continue;
                if (!Broker.matches(topic, d.topic)) continue;
                if (sel != null && sel.trim().length() > 0 && !sel.trim().equals(d.selector)) continue;
                MessageBodyHandle row = r.newTableRow(81);
                row.setString(0, d.reconnId);
                row.setString(1, d.topic);
                row.setString(2, d.selector);
                rows.add(row);
            }
        }
        r.setTable(81, rows.toArray(new MessageBodyHandle[rows.size()]));
        sendControl(r);
    }

    /**
       Topic properties: each asked key with the value of the first matching rule of setting
       broker.topic.KEY ("pattern=value;..."). With QOP on, a qop update for the topic comes first
       when broker.topic.qop has a rule for it.
     */
    private void topicProperties(MessageHandle m, int t) {
        String topic = m.getString(65);
        MessageBodyHandle[] keys = m.getTable(66);
        MessageHandle r = Wire.newControl(15, t);
        r.setString(67, topic);
        List<MessageBodyHandle> rows = new ArrayList<MessageBodyHandle>();
        for (int i = 0; keys != null && i < keys.length; i++) {
            String v = topicSetting(keys[i].getString(0), topic);
            if (v == null) continue;
            MessageBodyHandle row = r.newTableRow(68);
            row.setString(0, keys[i].getString(0));
            row.setString(1, v);
            rows.add(row);
        }
        r.setTable(68, rows.toArray(new MessageBodyHandle[rows.size()]));
        String qop = topicSetting("qop", topic);
        if (sec.isQop() && qop != null) {
            MessageHandle q = Wire.newMessage(8);
            q.setString(45, topic);
            q.setByte(44, Byte.parseByte(qop));
            sendControl(q);
        }
        sendControl(r);
    }

    private String topicSetting(String key, String topic) {
        String def = key.equals("gapless") ? "#=true" : key.equals("persistent") ? "#=false" : null;
        String rules = broker.setting("broker.topic." + key, def);
        if (rules == null) return null;
        for (String rule : rules.split(";")) {
            int i = rule.lastIndexOf('=');
            if (i > 0 && Broker.matches(rule.substring(0, i).trim(), topic)) return rule.substring(i + 1).trim();
        }
        return null;
    }

    // ------------------------------------------------------------------ what the broker sends

    private void sendGrant() {
        MessageHandle g = Wire.newMessage(5);
        g.setInt(35, broker.instance);
        g.setInt(36, number);
        g.setInt(37, number);
        g.setString(38, clientId);
        g.setString(39, publisherId);
        sendControl(g);
        sendFeatures();
        MessageHandle ask = Wire.newMessage(7);
        ask.setBoolean(42, true);
        sendControl(ask);
    }

    private void sendFeatures() {
        MessageHandle f = Wire.newMessage(7);
        f.setBoolean(42, false);
        String[] list = broker.setting("broker.features", Broker.DEFAULT_FEATURES).split(",");
        MessageBodyHandle[] rows = new MessageBodyHandle[list.length];
        for (int i = 0; i < list.length; i++) {
            String[] p = (list[i] + "::").split(":", -1);
            rows[i] = f.newTableRow(43);
            rows[i].setString(0, p[0].trim());
            rows[i].setString(1, p[1]);
            rows[i].setString(2, p[2]);
        }
        f.setTable(43, rows);
        sendControl(f);
    }

    private void notUnderstood() {
        MessageHandle n = Wire.newMessage(9);
        n.setInt(46, 0x00010002);
        sendControl(n);
    }

    /** Signal: the subscription caught up on these publishers (data, kept in order with messages). */
    private void caughtUp(Sub s, Set<Long> pubs) {
        if (pubs.isEmpty()) return;
        MessageHandle c = Wire.newControl(28, 0);
        c.setInt(89, s.id);
        MessageBodyHandle[] rows = new MessageBodyHandle[pubs.size()];
        int i = 0;
        for (Long p : pubs) {
            rows[i] = c.newTableRow(90);
            rows[i++].setLong(0, p.longValue());
        }
        c.setTable(90, rows);
        deliver(c);
    }

    private MessageHandle gap(int subId, long pub, long tic) {
        MessageHandle c = Wire.newControl(29, 0);
        c.setInt(91, subId);
        c.setLong(92, pub);
        c.setLong(94, tic);
        return c;
    }

    /** A silence of a publisher up to tic, for one subscription or (subId < 0) all caught-up ones. */
    MessageHandle silence(int subId, long pub, long tic) {
        MessageHandle c = Wire.newControl(30, 0);
        if (subId >= 0) c.setInt(95, subId);
        c.setLong(96, pub);
        c.setLong(98, tic);
        return c;
    }

    /**
       Called under the broker's monitor for every published message (frame made by Wire.encode):
       one copy for the connection if any of its subscriptions matches (the client matches again). A
       publisher that was not in a subscription's Tmin counts as caught up on the client already.
     */
    void route(String topic, byte[] frame) throws IOException {
        for (Sub s : subs.values()) {
            if (Broker.matches(s.topic, topic)) {
                deliver(Wire.decode(frame));
                return;
            }
        }
    }

    // ------------------------------------------------------------------ delivery and writing

    /** Queues data for the client: held while delivery is stopped or the receive window is full. */
    synchronized void deliver(MessageHandle m) {
        if (closed) return;
        held.addLast(m);
        pump();
    }

    private void pump() {
        while (started && !held.isEmpty() && (window < 0 || dataSent < window)) {
            MessageHandle m = held.removeFirst();
            outbox.addLast(m);
            if (m.getByte(2) != Wire.CONTROL_PRIORITY) dataSent++; // what the client counts too
        }
        notifyAll();
    }

    synchronized void sendControl(MessageHandle m) {
        if (closed) return;
        outbox.addLast(m);
        notifyAll();
    }

    private void writeLoop() {
        try {
            while (true) {
                MessageHandle m;
                synchronized (this) {
                    while (outbox.isEmpty() && !closed) wait();
                    if (closed) return;
                    m = outbox.removeFirst();
                }
                if (broker.verbose) broker.log("connection " + number + " -> " + m);
                write(m);
                if (m == lastOne) {
                    if (m.getChoice(149) == 6) end();
                    else {
                        // disconnect reply written: the client closes; wait a little for its end
                        broker.log("connection " + number + " disconnected");
                        socket.setSoTimeout(5000);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            if (!closed) broker.log("connection " + number + " write failed: " + e);
            end();
        }
    }

    /** Writes one message (with the schema propagation it needs) at the qop it requires. */
    protected void write(MessageHandle m) throws IOException {
        sec.send(out, m, this);
    }

    /** Broker ping round: drops a client silent since three pings, else pings it. */
    void pingTick() {
        if (lastReceived >= lastPing) missedPings = 0;
        else if (++missedPings >= 3) {
            broker.log("connection " + number + " does not answer pings");
            end();
            return;
        }
        lastPing = System.currentTimeMillis();
        sendControl(Wire.newMessage(2));
    }

    /** The broker stops: tells the client (kind 6) and ends after that. */
    void closing() {
        MessageHandle c = Wire.newMessage(6);
        synchronized (this) {
            lastOne = c;
        }
        sendControl(c);
    }

    /** Ends the connection (idempotent). */
    void end() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            notifyAll();
        }
        broker.remove(this);
        closeSocket();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }
}
