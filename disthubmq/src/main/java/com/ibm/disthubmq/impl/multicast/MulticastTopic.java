package com.ibm.disthubmq.impl.multicast;

/**
 * What a multicast registration names: the topic, its multicast group and whether it is received
 * reliably. When the topic is not known yet, it names a partition label instead (topic null), and
 * the first announced stream tagged with that label binds the topic.
 */
public class MulticastTopic {

    private final String topic;
    private final String partitionLabel;
    private final String group;
    private final boolean reliable;

    /**
     * @param topic the topic, or null when the registration is by partition label
     * @param partitionLabel the partition label, used only when topic is null
     */
    public MulticastTopic(String topic, String partitionLabel, String group, boolean reliable) {
        this.topic = topic;
        this.partitionLabel = partitionLabel;
        this.group = group;
        this.reliable = reliable;
    }

    public String getTopic() {
        return topic;
    }

    public String getPartitionLabel() {
        return partitionLabel;
    }

    public String getGroup() {
        return group;
    }

    public boolean isReliable() {
        return reliable;
    }
}
