// Stand-in for the reliable multicast receiving library (com.ibm.rmm.receiver), which can't be had.
// A group is a UDP port on the loopback address; senders (StandInSender) announce their streams
// with a tag and send numbered messages there. A gap in a stream's numbers is raised as a packet
// loss event (1), a stream silent for longer than the heartbeat timeout as a heartbeat timeout
// event (2). There is no repair, so reliable and unreliable stream sets behave alike.
package com.ibm.rmm.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives one group: joins announced streams for its stream sets and passes on their messages. */
public class RMReceiver implements Runnable {

    /** Packet kinds (first byte). An announcement doubles as the stream's heartbeat. */
    static final byte ANNOUNCE = 0, DATA = 1, CLOSE = 2;
    /** kind, stream id, sequence number; an announcement adds group port and sender port, then the tag. */
    static final int HEADER = 17, ANNOUNCE_HEADER = HEADER + 8;

    private final int group;
    private final long heartbeatTimeout;
    private final DatagramSocket socket;
    private final CopyOnWriteArrayList<StreamSetR> sets = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    /**
     * Binds the group's port on the loopback address and starts receiving.
     * @param group the group: a port number
     * @param heartbeatTimeout milliseconds of silence after which a stream raises event 2
     */
    public RMReceiver(String group, long heartbeatTimeout) throws IOException {
        this.group = Integer.parseInt(group.trim());
        this.heartbeatTimeout = heartbeatTimeout;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.group));
        socket.setSoTimeout((int) Math.max(10, heartbeatTimeout / 4));
        Thread t = new Thread(this, "RMReceiver-" + group);
        t.setDaemon(true);
        t.start();
    }

    /** The selector is asked about each announced stream; reliable is accepted but changes nothing here. */
    public StreamSetR createStreamSetReceiver(StreamSelector selector, boolean reliable) {
        StreamSetR s = new StreamSetR(this, selector);
        sets.add(s);
        return s;
    }

    public static String eventDescription(int type) {
        switch (type) {
            case 1: return "Unrecoverable packet loss";
            case 2: return "Heartbeat timeout";
            default: return "Unknown event " + type;
        }
    }

    /**
     * Takes a packet that came over another channel (e.g. an announcement relayed by the broker) as
     * if it had arrived on the group; packets announcing another group are ignored.
     */
    public void controlMessage(byte[] packet) {
        handle(packet, packet.length, InetAddress.getLoopbackAddress());
    }

    /** Stops receiving and frees the port. */
    public void close() {
        closed = true;
        socket.close();
    }

    void remove(StreamSetR s) {
        sets.remove(s);
    }

    public void run() {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!closed) {
            try {
                p.setLength(buf.length);
                socket.receive(p);
                handle(buf, p.getLength(), p.getAddress());
            } catch (SocketTimeoutException e) {
                // only the silence check below
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            } catch (RuntimeException e) {
                // a failing listener does not stop the group
                e.printStackTrace();
            }
            checkSilence(System.currentTimeMillis());
        }
    }

    private synchronized void handle(byte[] buf, int len, InetAddress src) {
        if (len < HEADER) {
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(buf, 0, len);
        byte kind = b.get();
        long id = b.getLong();
        long seq = b.getLong();
        long now = System.currentTimeMillis();
        if (kind == ANNOUNCE) {
            if (len < ANNOUNCE_HEADER || b.getInt() != group) {
                return;
            }
            int senderPort = b.getInt();
            byte[] tag = Arrays.copyOfRange(buf, ANNOUNCE_HEADER, len);
            for (StreamSetR s : sets) {
                StreamSetR.Stream st = s.streams.get(id);
                if (st == null) {
                    if (s.selector.acceptStream(tag, tag.length, id, src, senderPort)) {
                        // Joined now: what was sent before does not count as lost.
                        st = new StreamSetR.Stream(src, senderPort, seq + 1, now);
                        s.streams.put(id, st);
                        s.event(10, 0, tag, st);
                    }
                } else {
                    heard(st, now);
                    if (seq >= st.next) {
                        // Messages up to seq were sent but never arrived.
                        s.event(1, (int) (seq + 1 - st.next), null, st);
                        st.next = seq + 1;
                    }
                }
            }
        } else if (kind == DATA) {
            byte[] msg = Arrays.copyOfRange(buf, HEADER, len);
            for (StreamSetR s : sets) {
                StreamSetR.Stream st = s.streams.get(id);
                if (st == null || seq < st.next) {
                    continue;
                }
                heard(st, now);
                if (seq > st.next) {
                    s.event(1, (int) (seq - st.next), null, st);
                }
                st.next = seq + 1;
                MessageListener l = s.listener;
                if (l != null) {
                    l.onMessage(msg);
                }
            }
        } else if (kind == CLOSE) {
            for (StreamSetR s : sets) {
                StreamSetR.Stream st = s.streams.remove(id);
                if (st != null) {
                    s.event(5, 0, null, st);
                }
            }
        }
    }

    private static void heard(StreamSetR.Stream st, long now) {
        st.lastHeard = now;
        st.silent = false;
    }

    private synchronized void checkSilence(long now) {
        for (StreamSetR s : sets) {
            for (StreamSetR.Stream st : s.streams.values()) {
                if (!st.silent && now - st.lastHeard > heartbeatTimeout) {
                    st.silent = true;
                    s.event(2, 0, null, st);
                }
            }
        }
    }
}
