// Stand-in only (no part of the reliable multicast library): the small sender that tests and the
// example use to transmit to the RMReceiver stand-in. It announces one stream with its tag (the
// topic, or the topic, byte 0x01 and a partition label) and sends numbered messages as UDP
// datagrams to the group's port on the loopback address.
package com.ibm.rmm.receiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/** Transmits one stream to a group. */
public class StandInSender {

    private final int group;
    private final byte[] tag;
    private final long streamId = ThreadLocalRandom.current().nextLong();
    private final DatagramSocket socket;
    private final InetSocketAddress target;
    /** Sequence number of the next message. */
    private long seq;

    /** @param label the partition label, or null for a plain topic stream */
    public StandInSender(String group, String topic, String label) throws IOException {
        this.group = Integer.parseInt(group.trim());
        tag = (label == null ? topic : topic + '\u0001' + label).getBytes(StandardCharsets.UTF_8);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        target = new InetSocketAddress(InetAddress.getLoopbackAddress(), this.group);
    }

    /** The announcement packet (also the stream's heartbeat); it can be relayed as a control message. */
    public byte[] announcement() {
        return header(RMReceiver.ANNOUNCE, seq - 1, RMReceiver.ANNOUNCE_HEADER + tag.length)
            .putInt(group).putInt(socket.getLocalPort()).put(tag).array();
    }

    public void announce() throws IOException {
        transmit(announcement());
    }

    public void send(byte[] msg) throws IOException {
        transmit(header(RMReceiver.DATA, seq++, RMReceiver.HEADER + msg.length).put(msg).array());
    }

    /** Lets the next n sequence numbers go unsent, as if those packets were lost. */
    public void lose(int n) {
        seq += n;
    }

    /** Announces the end of the stream and frees the socket. */
    public void close() throws IOException {
        transmit(header(RMReceiver.CLOSE, seq - 1, RMReceiver.HEADER).array());
        socket.close();
    }

    private ByteBuffer header(byte kind, long n, int size) {
        return ByteBuffer.allocate(size).put(kind).putLong(streamId).putLong(n);
    }

    private void transmit(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, target));
    }

    /**
     * Sends "message 1".."message count" to a group, one every intervalMs with an announcement
     * before each; with loseAt > 0 the message of that number is lost.
     * Arguments: group topic [label|-] [count] [intervalMs] [loseAt]
     */
    public static void main(String[] args) throws Exception {
        String label = args.length > 2 && !args[2].equals("-") ? args[2] : null;
        int count = args.length > 3 ? Integer.parseInt(args[3]) : 10;
        long interval = args.length > 4 ? Long.parseLong(args[4]) : 500;
        int loseAt = args.length > 5 ? Integer.parseInt(args[5]) : 0;
        StandInSender s = new StandInSender(args[0], args[1], label);
        for (int i = 1; i <= count; i++) {
            s.announce();
            Thread.sleep(interval);
            if (i == loseAt) {
                s.lose(1);
                System.out.println("lost message " + i);
            } else {
                s.send(("message " + i).getBytes(StandardCharsets.UTF_8));
                System.out.println("sent message " + i);
            }
        }
        s.announce();
        s.close();
    }
}
