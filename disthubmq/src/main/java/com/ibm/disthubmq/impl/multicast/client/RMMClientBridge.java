package com.ibm.disthubmq.impl.multicast.client;

import com.ibm.disthubmq.impl.multicast.ControlChannelListener;
import com.ibm.disthubmq.impl.multicast.MulticastTopic;
import com.ibm.disthubmq.impl.util.FastHashtable;
import com.ibm.rmm.receiver.RMReceiver;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

/**
 * The ClientBridge over the reliable multicast receiving library. One RMReceiver per multicast
 * group; one stream handler per topic, group and source host (key topic@group@sourcehost), and one
 * unbound PartitionStreamHandler per partition label, group and source host (label@group@sourcehost).
 * The streamHandlers table is the lock for all tables here.
 */
public class RMMClientBridge extends ClientBridge {

    /** Property: milliseconds of silence after which a stream raises a heartbeat timeout. */
    public static final String HEARTBEAT_TIMEOUT = "MULTICAST_HEARTBEAT_TIMEOUT";

    FastHashtable streamHandlers = new FastHashtable();
    FastHashtable partitionStreamHandlers = new FastHashtable();
    /** Topic keys a partition handler has bound; such a topic is never bound again. */
    private HashSet seenTopics = new HashSet();
    /** RMReceiver per group. */
    private FastHashtable receivers = new FastHashtable();
    private long heartbeatTimeout = 5000;

    public void init(Properties props) throws IOException {
        if (props != null && props.getProperty(HEARTBEAT_TIMEOUT) != null) {
            heartbeatTimeout = Long.parseLong(props.getProperty(HEARTBEAT_TIMEOUT).trim());
        }
    }

    /**
     * Adds the receiver to the handler of the topic's streams from source (made and started on the
     * first registration); a repeat registration is counted. By partition label, the receiver waits
     * on the label's handler until a stream binds it and a registration for that topic follows.
     * False when the group cannot be received.
     */
    public boolean registerTopic(MulticastTopic mcastTopic, InetAddress source,
                                 MulticastMessageReceiver mmReceiver) {
        String group = mcastTopic.getGroup();
        DefaultStreamHandler handler;
        synchronized (streamHandlers) {
            RMReceiver receiver = (RMReceiver) receivers.get(group);
            if (receiver == null) {
                try {
                    receiver = new RMReceiver(group, heartbeatTimeout);
                } catch (Exception e) {
                    // port in use, or a group that is no port number
                    return false;
                }
                receivers.put(group, receiver);
            }
            if (mcastTopic.getTopic() == null) {
                String key = key(mcastTopic.getPartitionLabel(), group, source);
                PartitionStreamHandler psh = (PartitionStreamHandler) partitionStreamHandlers.get(key);
                if (psh == null) {
                    psh = new PartitionStreamHandler(mcastTopic.getPartitionLabel(), mcastTopic.isReliable(),
                                                     source, receiver, this, group);
                    partitionStreamHandlers.put(key, psh);
                }
                psh.addPartitionMulticastMessageReceiver(mmReceiver);
                if (!psh.started) {
                    psh.start();
                }
                return true;
            }
            String key = key(mcastTopic.getTopic(), group, source);
            handler = (DefaultStreamHandler) streamHandlers.get(key);
            if (handler == null) {
                handler = new DefaultStreamHandler(mcastTopic.getTopic(), mcastTopic.isReliable(), source, receiver);
                streamHandlers.put(key, handler);
            }
        }
        // Under the handler's lock no message slips in between a partition replay and the add.
        synchronized (handler) {
            handler.addMulticastMessageReceiver(mmReceiver);
        }
        return true;
    }

    /**
     * Takes back one registration of the receiver; the handler is closed when no receiver uses it
     * any more. False when the receiver is not registered there.
     */
    public boolean deregisterTopic(MulticastMessageReceiver mmReceiver, InetAddress relayNode,
                                   MulticastTopic topic) {
        synchronized (streamHandlers) {
            if (topic.getTopic() == null) {
                String key = key(topic.getPartitionLabel(), topic.getGroup(), relayNode);
                PartitionStreamHandler psh = (PartitionStreamHandler) partitionStreamHandlers.get(key);
                if (psh == null || !psh.partitionListeners.contains(mmReceiver)) {
                    return false;
                }
                psh.removePartitionMulticastMessageReceiver(mmReceiver);
                if (psh.partitionListeners.size() == 0) {
                    partitionStreamHandlers.remove(key);
                    psh.close();
                }
                return true;
            }
            String key = key(topic.getTopic(), topic.getGroup(), relayNode);
            DefaultStreamHandler handler = (DefaultStreamHandler) streamHandlers.get(key);
            if (handler == null) {
                return false;
            }
            synchronized (handler) {
                if (handler.listeners == null || !handler.listeners.contains(mmReceiver)) {
                    return false;
                }
                handler.removeMulticastMessageReceiver(mmReceiver);
                if (handler.getListenerCount() == 0) {
                    streamHandlers.remove(key);
                    handler.close();
                }
            }
            return true;
        }
    }

    /**
     * Hands a control message (a stream announcement relayed over the control channel) to the
     * receivers, each of which takes it only for its own group.
     */
    public void onControlMessage(byte[] message, ControlChannelListener ccl) {
        ArrayList all;
        synchronized (streamHandlers) {
            all = new ArrayList(receivers.values());
        }
        for (Iterator i = all.iterator(); i.hasNext();) {
            ((RMReceiver) i.next()).controlMessage(message);
        }
    }

    /** Closes every handler and receiver; a later registration starts afresh. */
    public void shutdown() {
        synchronized (streamHandlers) {
            ArrayList handlers = new ArrayList(streamHandlers.values());
            handlers.addAll(partitionStreamHandlers.values());
            for (Iterator i = handlers.iterator(); i.hasNext();) {
                DefaultStreamHandler h = (DefaultStreamHandler) i.next();
                if (h.started) {
                    h.close();
                }
            }
            for (Iterator i = receivers.values().iterator(); i.hasNext();) {
                ((RMReceiver) i.next()).close();
            }
            streamHandlers.clear();
            partitionStreamHandlers.clear();
            receivers.clear();
            seenTopics.clear();
        }
    }

    boolean hasSeenTopic(String key) {
        return seenTopics.contains(key);
    }

    void seenTopic(String key) {
        seenTopics.add(key);
    }

    private static String key(String name, String group, InetAddress source) {
        return name + "@" + group + "@" + source.getHostAddress();
    }
}
