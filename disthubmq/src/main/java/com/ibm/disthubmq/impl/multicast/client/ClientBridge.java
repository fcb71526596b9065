/*
 * Provides one shared multicast client bridge per process, whose concrete class is chosen at run
 * time by reflection. getInstance reads the DEFAULT_MULTICAST_BRIDGE system property, or uses a
 * fixed class name when that property is unset or empty. It creates the class with its no-argument
 * constructor, calls init with the given properties and caches the result. Subclasses supply topic
 * registration and deregistration, control-message handling and shutdown.
 */
package com.ibm.disthubmq.impl.multicast.client;

import com.ibm.disthubmq.impl.client.DebugObject;
import com.ibm.disthubmq.impl.multicast.ControlChannelListener;
import com.ibm.disthubmq.impl.multicast.MulticastTopic;
import com.ibm.disthubmq.spi.LogConstants;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public abstract class ClientBridge implements LogConstants
{
  private static final String copyright =
      "Licensed Material - Property of Northwind Systems \n" +
      "5648-C63 (c) Copyright Northwind Systems 2000, 2001 - All Rights Reserved. \n" +  
      "US Government Users Restricted Rights - Use, duplication or disclosure \n" +
      "restricted by GSA ADP Schedule Contract with Northwind Systems.";
  
  private static final String className = "ClientBridge";
  private static final DebugObject debug = new DebugObject(className);

  /**
   * Set only after init has returned normally, and otherwise left null. It is read and written
   * only inside the synchronized getInstance.
   */
  private static ClientBridge multicastBridge = null;
  
  public static synchronized ClientBridge getInstance(Properties props)
     throws IOException
  {
    if (debug.debugIt(32))
    {
      debug.debug(-165922073994779L, className + ".getInstance",props);
    }

    // The property is read on every call, but it only has an effect while no bridge is cached.
    String defaultMulticastBridge = System.getProperty("DEFAULT_MULTICAST_BRIDGE");
    if ((defaultMulticastBridge == null) ||
        (defaultMulticastBridge.length() == 0)) {
        defaultMulticastBridge = "com.ibm.disthubmq.impl.multicast.client.RMMClientBridge";
    }
 

    // Only the first call that initialises a bridge keeps it. Later calls ignore props and return
    // the same instance; after a failed init the next call tries again.
    if (multicastBridge == null)
    {
      try
      {
       ClientBridge bridge = 
         (ClientBridge) Class.forName(defaultMulticastBridge).newInstance(); 
       // init runs before the static field is assigned, so a bridge whose init throws is never
       // returned.
       bridge.init(props);
       multicastBridge = bridge;
      }
      catch (Exception e)
      {
        // Each failure here, such as an unknown class, a class that is not a ClientBridge, or an
        // IOException from init, is rethrown as an IOException that carries only the message text.
        throw new IOException(e.getMessage());
      }
    }

    if (debug.debugIt(64))
    {
      debug.debug(-142394261359015L, className + ".getInstance");
    }

    return multicastBridge;
  }

  public abstract void init(Properties props)
     throws IOException;

  public abstract boolean registerTopic(MulticastTopic mcastTopic, InetAddress source,
   MulticastMessageReceiver mmReceiver);

  public abstract boolean deregisterTopic(MulticastMessageReceiver mmReceiver,
   InetAddress relayNode, MulticastTopic topic);

  public abstract void onControlMessage(byte[] message,ControlChannelListener ccl);

  public abstract void shutdown();
}
