/*
 * Handles a partitioned stream whose topic is not known in advance. The handler starts with a
 * partition label and no topic. It claims the first announced stream from its source whose label,
 * after the 0x01 separator, matches, takes the tag's prefix as its topic and records itself in the
 * bridge's streamHandlers. Each claim spawns a duplicate under the same partition key, so later
 * topics in that partition can be claimed too. While pending receivers remain in
 * partitionListeners, each message is also buffered per pending receiver, and
 * addMulticastMessageReceiver replays that buffer before normal delivery.
 */
package com.ibm.disthubmq.impl.multicast.client;

import com.ibm.disthubmq.impl.util.FastHashtable;
import com.ibm.disthubmq.impl.util.FastVector;
import com.ibm.rmm.receiver.RMReceiver;

import java.net.InetAddress;
import java.util.Enumeration;

public class PartitionStreamHandler extends DefaultStreamHandler {
	private static final String copyright =
		"Licensed Material - Property of Northwind Systems \n" +
		"5648-C63 (c) Copyright Northwind Systems 2000, 2001 - All Rights Reserved. \n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure \n" +
		"restricted by GSA ADP Schedule Contract with Northwind Systems.";
	private String partitionLabel = null;
	String groupAddress;
	RMMClientBridge bridge;
	/**
	 * Becomes true once the pending list is empty after an add or a remove. From then on, messages
	 * are no longer buffered, and it is never reset.
	 */
	private boolean created = false;
	/**
	 * For each pending receiver, holds the messages buffered for it in arrival order.
	 */
	FastHashtable listenerBuffers;
	/**
	 * The receivers still waiting for this handler's topic. spawnDuplicate makes the duplicate
	 * share this same object, and every change to it locks on it.
	 */
	FastVector partitionListeners;
	
	/**
	* Creates a new PartitionStreamHandler object.
	*/
	public PartitionStreamHandler(String label, boolean rel, InetAddress address,
		RMReceiver receiver, RMMClientBridge parent, String groupName) {
		// The topic stays null until acceptStream claims a stream, and while it is null the
		// base-class matching is bypassed.
		super(null, rel, address, receiver);
		partitionLabel = label;
		bridge = parent;
		groupAddress = groupName;
		partitionListeners = new FastVector();
		listenerBuffers = new FastHashtable();
	}

	/**
	 * Registers a new handler for the same partition, sharing the pending
	 * partition listeners, and starts it.
	 */
	public void spawnDuplicate() {
		PartitionStreamHandler dup = new PartitionStreamHandler(partitionLabel, super.isreliable, 
																												super.sourceAddress, super.receiver, bridge, groupAddress);
		// Only the pending list is shared. The duplicate keeps its own new listenerBuffers, so it
		// buffers messages separately.
		dup.partitionListeners = partitionListeners;
		// The key label@group@host replaces any existing entry under that key in
		// partitionStreamHandlers.
		bridge.partitionStreamHandlers.put(partitionLabel+"@"+groupAddress+"@"+super.sourceAddress.getHostAddress(), dup);
		// start gives the duplicate its own stream set, so the next announced stream can be
		// offered to it.
		dup.start();
	}

    /**
     * onMessage (from MessageListener)
     */
    public synchronized void onMessage(byte[] msg){
			// While pending receivers remain, each message is appended to every one of their
			// buffers. With pending A and B and messages m1 and m2, both buffers hold [m1, m2].
			if (!created) {
				synchronized(partitionListeners) {
					FastVector messageBuffer;
					for (int i=0; i<partitionListeners.m_count; i++) {
						if (listenerBuffers.containsKey(partitionListeners.m_data[i])) {
							messageBuffer = (FastVector)listenerBuffers.get(partitionListeners.m_data[i]);
						} else {
							messageBuffer = new FastVector();
							listenerBuffers.put(partitionListeners.m_data[i],messageBuffer);
						}
						messageBuffer.addElement(msg);
					}
				}
			}
        		// Registered receivers get the message now, and pending ones get it only through
        		// replay.
        		super.onMessage(msg);
		}


	public void addPartitionMulticastMessageReceiver(MulticastMessageReceiver mmReceiver) {
			synchronized(partitionListeners) {
				if (!partitionListeners.contains(mmReceiver)) {	
					partitionListeners.addElement(mmReceiver);
				}
			}
	}
	
	public void removePartitionMulticastMessageReceiver(MulticastMessageReceiver mmReceiver) {
			synchronized(partitionListeners) {
				if (partitionListeners.contains(mmReceiver)) {
					partitionListeners.removeElementAt(partitionListeners.indexOf(mmReceiver));
				}
			}
	}

	/**
	* addMulticastMessageReceiver
	*/
	public synchronized void addMulticastMessageReceiver(MulticastMessageReceiver mmReceiver) {
		// A pending receiver first gets its buffered messages replayed in arrival order and leaves
		// the pending list. It is then registered as normal, under the handler's lock, so that no
		// message arrives in between.
		if (!created) {	
			synchronized(partitionListeners) {
				if (partitionListeners.contains(mmReceiver)) {
					FastVector messageBuffer;
					if (listenerBuffers.containsKey(mmReceiver)) {
						Enumeration buffer;
						byte[] msg;
						messageBuffer = (FastVector)listenerBuffers.get(mmReceiver);
						buffer = messageBuffer.elements();
						while (buffer.hasMoreElements()) {
							msg = (byte[])buffer.nextElement();
							mmReceiver.onMessage(super.topic, msg);
						}
						listenerBuffers.remove(mmReceiver);
					}
					partitionListeners.removeElementAt(partitionListeners.indexOf(mmReceiver));
				}
				// With no pending receivers left, buffering stops for good.
				if (partitionListeners.size() == 0) {
					created = true;
				}
			}
		}
		super.addMulticastMessageReceiver(mmReceiver);
	}

	/**
     * removeMulticastMessageReceiver
     */
    public void removeMulticastMessageReceiver(MulticastMessageReceiver mmReceiver){
		// Taking a receiver off the pending list means no replay will be done for it.
		if (!created) {
			synchronized(partitionListeners) {
				if (partitionListeners.contains(mmReceiver)) {
					partitionListeners.removeElementAt(partitionListeners.indexOf(mmReceiver));
				}
				if (partitionListeners.size() == 0) {
					created = true;
				}
			}
		}
		// The normal counted removal follows, and it ignores a receiver that was never added.
		super.removeMulticastMessageReceiver(mmReceiver);
	}

    /**
     * accept stream (From StreamSelector)
     */
    public boolean acceptStream(byte[] announcement, int len, long streamId,
                                InetAddress source, int port) {
		// An unclaimed handler matches by label. Once a topic is set, matching uses source and
		// topic as in the base class.
		if (super.topic == null) {
			boolean full = false;

			if (sourceAddress.getHostAddress().equals(source.getHostAddress())) {
				String topicTag = new String(announcement,0,len);
				String realTopic = null;

				// Only tags with a separator after index 0 count as partitioned. For example,
				// "x/y" + 0x01 + "P" gives topic "x/y" and label "P".
				if (topicTag.indexOf(0x01) > 0) {
					String streamLabel = topicTag.substring(topicTag.indexOf(0x01)+1, topicTag.length());
					realTopic = topicTag.substring(0,topicTag.indexOf(0x01));
					// Checking and inserting under the streamHandlers lock keeps two handlers from
					// claiming the same topic key at the same time.
					synchronized(bridge.streamHandlers) {
						// A topic key that is already handled, or was seen before, for this group
						// and source is refused.
						if (bridge.streamHandlers.containsKey(realTopic+"@"+groupAddress+"@"+sourceAddress.getHostAddress()) ||
							bridge.hasSeenTopic(realTopic+"@"+groupAddress+"@"+sourceAddress.getHostAddress())){
							full = false;
						} else if (partitionLabel.equals(streamLabel)) {
							super.topic = realTopic;
							bridge.streamHandlers.put(realTopic+"@"+groupAddress+"@"+sourceAddress.getHostAddress(), this);
							bridge.seenTopic(realTopic+"@"+groupAddress+"@"+sourceAddress.getHostAddress());
							full = true;
						}
					}
				}
			}
			// The spawn runs after the lock is released. This handler keeps the claimed stream,
			// and the duplicate waits for the next topic.
			if (full) {
				spawnDuplicate();
			}
			return full;
		} else {
			return super.acceptStream(announcement, len, streamId, source, port);
		}
	}

}
