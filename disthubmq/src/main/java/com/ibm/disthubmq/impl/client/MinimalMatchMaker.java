package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.formats.MessageHandle;

import java.io.IOException;

/** Matches the messages a durable connection receives to its subscriptions. */
public interface MinimalMatchMaker {

    /** Registers a subscription; throws when the topic cannot be matched. */
    void addMatchTarget(Topic topic, String selector, SubscriptionInfo subInfo) throws IOException;

    void removeSubscription(SubscriptionInfo subInfo);

    /** Whether a message targeted at a subscription matches it. */
    boolean doesThisMatch(ConnectorImpl conn, SubscriptionInfo subInfo, MessageHandle msg);

    /** Delivers an untargeted message to every matching subscription. */
    void matchAndDeliver(ConnectorImpl conn, boolean catchup, long gsPub, long gsTic, MessageHandle msg)
        throws IOException;
}
