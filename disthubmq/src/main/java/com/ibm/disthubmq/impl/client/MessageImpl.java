package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Event;
import com.ibm.disthubmq.client.Message;
import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.formats.MessageHandle;

/**
   A message as the caller sees it. Built by a caller with a topic and a body and sent with
   ConnectorImpl.send; received from the broker around its MessageHandle; or a dummy standing for
   a gap or a silence of a durable subscription.
 */
public class MessageImpl implements Message, Event {

    /** Field of a normal message holding the body. */
    public static final int BODY_FIELD = 14;
    /** Choice 152 of a published normal message. */
    static final int PUBLISH_CHOICE = 4;

    MessageHandle cursor;          // the encoded message (received, or built by prepareToSend)
    SubscriptionInfo subInfo;      // the subscription it is delivered for, or null
    boolean targetted;
    boolean gapMsg;
    boolean silenceMsg;
    long gsPub;                    // gap/silence: publisher and tick
    long gsTic;

    private Topic topic;
    private byte[] body;
    private boolean persistent;

    public MessageImpl(Topic topic, byte[] body) {
        this.topic = topic;
        this.body = body;
    }

    MessageImpl(MessageHandle received, ConnectorImpl conn) {
        this.cursor = received;
    }

    /** A gap or silence dummy. */
    MessageImpl() {
    }

    /** Builds the normal message that send() writes. */
    void prepareToSend(ConnectorImpl conn) {
        Topic t = getTopic();
        byte[] b = getBody();
        cursor = ConnectorImpl.newNormalMessage(
            toDefaultExternalTopic(t.toStringInternal()), PUBLISH_CHOICE, null, 0);
        cursor.setByteArray(BODY_FIELD, b == null ? new byte[0] : b);
    }

    void setPersistent(boolean p) {
        persistent = p;
    }

    boolean getPersistent() {
        return persistent;
    }

    public synchronized Topic getTopic() {
        if (topic == null && cursor != null) {
            String name = cursor.getString(4);
            topic = new TopicImpl(name, name != null && name.startsWith("\u0001TEMP/"));
        }
        return topic;
    }

    public byte[] getBody() {
        if (body == null && cursor != null) body = cursor.getByteArray(BODY_FIELD);
        return body;
    }

    public boolean isGap() {
        return gapMsg;
    }

    public boolean isSilence() {
        return silenceMsg;
    }

    /** Publisher and tick this event moves its subscription's delivered clock to (0 = none). */
    long publisher() {
        return (gapMsg || silenceMsg || cursor == null) ? gsPub : cursor.getLong(5);
    }

    long tick() {
        return (gapMsg || silenceMsg || cursor == null) ? gsTic : cursor.getLong(6);
    }

    /** The wire form of an internal topic name: the same name, "" for none. */
    public static String toDefaultExternalTopic(String topic) {
        return topic == null ? "" : topic;
    }

    public String toString() {
        return gapMsg ? "gap " + gsPub + ":" + gsTic
            : silenceMsg ? "silence " + gsPub + ":" + gsTic
            : "message " + getTopic();
    }
}
