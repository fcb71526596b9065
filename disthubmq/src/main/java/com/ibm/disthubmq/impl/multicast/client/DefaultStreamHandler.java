/*
 * Delivers multicast messages for one topic from one source address to a set of registered
 * receivers. The first added receiver makes the handler create a stream set on the given receiver,
 * with the handler itself as that set's stream selector and message listener. acceptStream decides
 * which announced streams belong to it by source host and topic tag, and onMessage then passes
 * each payload to every registered receiver. Receivers are counted, so one added twice needs two
 * removals. Delivery loops over listenersCopy, an array that is reassigned rather than edited here
 * whenever membership changes.
 */
package com.ibm.disthubmq.impl.multicast.client;

import com.ibm.disthubmq.impl.client.DebugObject;
import com.ibm.disthubmq.impl.util.FastVector;
import com.ibm.disthubmq.spi.ClientLogConstants;
import com.ibm.rmm.receiver.Event;
import com.ibm.rmm.receiver.MessageListener;
import com.ibm.rmm.receiver.RMReceiver;
import com.ibm.rmm.receiver.StreamSelector;
import com.ibm.rmm.receiver.StreamSetR;

import java.net.InetAddress;
import java.util.Hashtable;

public class DefaultStreamHandler implements MessageListener, StreamSelector, ClientLogConstants {

  private static final String copyright =
      "Licensed Material - Property of Northwind Systems \n" +
      "5648-C63 (c) Copyright Northwind Systems 2000, 2001 - All Rights Reserved. \n" +  
      "US Government Users Restricted Rights - Use, duplication or disclosure \n" +
      "restricted by GSA ADP Schedule Contract with Northwind Systems.";

  private static final DebugObject debug = new DebugObject("DefaultStreamHandler");

  

  protected RMReceiver receiver = null;

  protected boolean started = false;

  protected String topic = null;

  protected InetAddress sourceAddress = null;

  protected boolean isreliable = false;

  protected FastVector listeners = null;

  /**
   * Read by onEvent and onMessage. It starts empty, so delivery before any add reaches nobody.
   */
  protected Object [] listenersCopy = new Object[0];

  /**
   * Per receiver, holds adds minus removes as an Integer. It is set back to 1 when a receiver that
   * is not currently in listeners is added again.
   */
  protected Hashtable tracking = null;

  /**
   * Created by start and null until then.
   */
  protected StreamSetR streamSetR = null;



  public DefaultStreamHandler(String t, boolean rel, InetAddress address, RMReceiver recv){

    topic = t;

    isreliable = rel;

    sourceAddress = address;

    receiver = recv;

  }



 /**
   * onEvent (from MessageListener)
   */
   public void onEvent(Event event){

     int type = event.getType();



     // This switch only builds readable text for the debug trace and has no effect on delivery.
     if (debug.debugIt(16)) {

       String msgIssued = null;



       switch(type){

       case 2:

          msgIssued = "Long absence of heartbeat control packet.";

          break;

       case 1:

          msgIssued = event.getIntField() + " unrecoverable packets loss.";

          break;

       case 3:

          msgIssued = "Reception of newer protocol version packets.";

          break;

       case 4:

          msgIssued = "Different reliability modes on client and broker.";

          break;

       case 12:

          msgIssued = "Nack sending suspended.";

          break;

       case 11:

          msgIssued = "Data reception suspended.";

          break;

       case 13:

          msgIssued = "Full reception resumed.";

          break;

       case 14:

          msgIssued = "Data reception resumed.";

          break;

       case 5:

          msgIssued = "Topic transmitter " + event.getSourceAddress() + ":" + event.getSourcePort() + " closed.";

          break;

       case 10:

          // The object field is read as raw topic-tag bytes and turned into text with the platform
          // charset.
          msgIssued = "A new source started transmitting from source " + event.getSourceAddress() + ":" + event.getSourcePort() + ". The topic tag is " + new String((byte[]) event.getObjectField()) + " .";

          break;

       default:

          msgIssued = "Unknown multicast event type.";

          break;

       } // end switch



       debug.debug(-153415734321212L, msgIssued);



     }



     // packet loss (1) and heartbeat timeout (2) are passed on to every receiver
     if (type == 1 || type == 2) {



       MulticastException mex = null;



       if (type == 1) {

         mex = new MulticastPacketLossException(RMReceiver.eventDescription(event.getType()), event.getIntField());

       } else if (type == 2) {

         mex = new MulticastHeartbeatTimeoutException(RMReceiver.eventDescription(event.getType()));

       }



	// The snapshot reference is read once, so an add or remove that reassigns listenersCopy does
	// not change the array during the loop. Unlike onMessage, this method is not synchronized.
	Object oldVals [] = listenersCopy;	

       for (int i = 0; i < oldVals.length; i++) {

           ((MulticastMessageReceiver)oldVals[i]).onException(mex);

       }



     }

   }



  /**
   * onMessage (from MessageListener)
   */
  public synchronized void onMessage(byte[] msg){

	// The method is synchronized, so messages are delivered one at a time and cannot interleave
	// with the subclass's buffered replay, which holds the same lock.
	Object oldVals [] = listenersCopy;	

	for (int i = 0; i < oldVals.length; i++) {

        	((MulticastMessageReceiver)oldVals[i]).onMessage(topic, msg);

	}

	oldVals = null;

  }



    /**
     * addMulticastMessageReceiver
     */
    public void addMulticastMessageReceiver(MulticastMessageReceiver mmReceiver){

      if (listeners == null) {

        listeners = new FastVector();

      }

      if (tracking == null) {

        tracking = new Hashtable();

      }

      if (listeners.contains(mmReceiver)) {

        // The receiver is already present, so only its count goes up, for example from 1 to 2, and
        // the snapshot stays as it is.
        tracking.put(mmReceiver, new Integer(((Integer)tracking.get(mmReceiver)).intValue()+1));

      } else {

        listeners.addElement(mmReceiver);
	  
     	  // The snapshot is rebuilt after the list changes, so the next delivery includes the new
     	  // receiver.
     	  listenersCopy = listeners.toArray();

        tracking.put(mmReceiver, new Integer(1));

      }

      // The first add starts the stream set, and later adds do not create another.
      if (started == false) {



        start();

      }

    }



    public void start(){

      // Passing this handler as the selector makes acceptStream decide which streams join the set.
      streamSetR = receiver.createStreamSetReceiver(this, isreliable);

      streamSetR.setMessageListener(this);

      started = true;

    }



    /**
     * removeMulticastMessageReceiver
     */
    public void removeMulticastMessageReceiver(MulticastMessageReceiver mmReceiver){

      // A receiver that is not in the list (never added, only pending, or already removed) is
      // ignored.
      if (listeners == null || !listeners.contains(mmReceiver)) {

        return;

      }



      // A count of 1 marks the last registration and removes the receiver. Higher counts are only
      // lowered, so 3 becomes 2 and messages keep arriving.
      Integer i = (Integer)tracking.get(mmReceiver);

      if (i.intValue() == 1) {

        listeners.removeElementAt(listeners.indexOf(mmReceiver));

        listenersCopy = listeners.toArray();

      } else {

        tracking.put(mmReceiver,new Integer(i.intValue()-1));

      }

    }



    /**
     * accept stream (From StreamSelector)
     */
     public boolean acceptStream(byte[] announcement, int len, long streamId,

                                  InetAddress source, int port){

       boolean match = false;

       // Textual host addresses are compared, so only announcements from the configured source can
       // match.
       if (sourceAddress.getHostAddress().equals(source.getHostAddress())) {

         String topicTag = new String(announcement,0,len);

         // Text after a 0x01 separator is dropped, so the tag "a/b" + 0x01 + "p1" is compared as
         // "a/b". A separator at index 0 is kept, and then the whole tag is compared.
         if (topicTag.indexOf(0x01) > 0) {

            topicTag = topicTag.substring(0,topicTag.indexOf(0x01));

         }

         if (topicTag.equals(topic)) {

           match = true;

         }

       }

       return match;

     }



    /**
     * Counts distinct receivers, not total registrations.
     */
    public int getListenerCount(){

      return listeners.size();

    }



    /**
     * Needs start to have run first, because streamSetR is set there.
     */
    public void close(){

      streamSetR.close();

    }

}
