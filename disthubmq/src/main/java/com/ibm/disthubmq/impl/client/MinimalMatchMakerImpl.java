package com.ibm.disthubmq.impl.client;

import com.ibm.disthubmq.client.Topic;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.spi.ExceptionBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
   The match maker loaded by ConnectorImpl for durable connections. Matching is by topic only
   (selectors are kept, not evaluated), by the rule the broker applies too (topicMatches).
 */
public class MinimalMatchMakerImpl implements MinimalMatchMaker {

    private final Map targets = new LinkedHashMap(); // SubscriptionInfo -> wire topic

    public synchronized void addMatchTarget(Topic topic, String selector, SubscriptionInfo subInfo)
        throws IOException {
        String t = MessageImpl.toDefaultExternalTopic(topic.toStringInternal());
        if (!isValidSubscriptionTopic(t)) {
            throw new MinimalIOException(ConnectorImpl.ERROR_INVALID_SUBJECT_SYNTAX,
                ExceptionBuilder.buildReasonString(-2048318799, new Object[] {t, selector,
                    Integer.valueOf(ConnectorImpl.ERROR_INVALID_SUBJECT_SYNTAX)}));
        }
        targets.put(subInfo, t);
    }

    public synchronized void removeSubscription(SubscriptionInfo subInfo) {
        targets.remove(subInfo);
    }

    public synchronized boolean doesThisMatch(ConnectorImpl conn, SubscriptionInfo subInfo, MessageHandle msg) {
        String t = (String) targets.get(subInfo);
        return t != null && topicMatches(t, msg.getString(4));
    }

    public void matchAndDeliver(ConnectorImpl conn, boolean catchup, long gsPub, long gsTic, MessageHandle msg)
        throws IOException {
        String topic = msg.getString(4);
        List hits = new ArrayList();
        synchronized (this) {
            for (Object o : targets.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                SubscriptionInfo s = (SubscriptionInfo) e.getKey();
                if (s.active && topicMatches((String) e.getValue(), topic)) hits.add(s);
            }
        }
        // deliverUntargeted applies the catch-up rule per subscription
        for (int i = 0; i < hits.size(); i++) conn.deliverUntargeted((SubscriptionInfo) hits.get(i), msg);
    }

    /**
       The one topic rule of client and broker: levels split on '/'; '+' matches one level;
       '#' as the last level matches the remaining levels (zero or more); other levels exactly.
     */
    public static boolean topicMatches(String subscriptionTopic, String topic) {
        if (subscriptionTopic == null || topic == null) return false;
        String[] s = subscriptionTopic.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < s.length; i++) {
            if (s[i].equals("#") && i == s.length - 1) return true;
            if (i >= t.length) return false;
            if (!s[i].equals("+") && !s[i].equals(t[i])) return false;
        }
        return s.length == t.length;
    }

    /** '#' only as the last level, and wildcards only as whole levels. */
    public static boolean isValidSubscriptionTopic(String topic) {
        String[] s = topic.split("/", -1);
        for (int i = 0; i < s.length; i++) {
            boolean wild = s[i].indexOf('#') >= 0 || s[i].indexOf('+') >= 0;
            if (wild && !(s[i].equals("+") || (s[i].equals("#") && i == s.length - 1))) return false;
        }
        return true;
    }
}
