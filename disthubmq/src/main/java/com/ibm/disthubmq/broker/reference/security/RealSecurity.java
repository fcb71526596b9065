package com.ibm.disthubmq.broker.reference.security;

import com.ibm.disthubmq.broker.reference.GetSecureData;
import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.impl.client.DebugObject;
import com.ibm.disthubmq.impl.client.Logger;
import com.ibm.disthubmq.impl.client.Security;
import com.ibm.disthubmq.impl.formats.Framing;
import com.ibm.disthubmq.impl.formats.MessageEncrypter;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.security.CryptoInstantiationException;
import com.ibm.disthubmq.impl.security.MessageProtection;
import com.ibm.disthubmq.impl.security.Qop;
import com.ibm.disthubmq.impl.security.SecurityContext;
import com.ibm.disthubmq.impl.util.ExceptionWrapper;
import com.ibm.disthubmq.impl.util.Hex;
import com.ibm.disthubmq.impl.util.Release;
import com.ibm.disthubmq.spi.AuthException;
import com.ibm.disthubmq.spi.AuthResult;
import com.ibm.disthubmq.spi.ClientExceptionConstants;
import com.ibm.disthubmq.spi.ClientLogConstants;
import com.ibm.disthubmq.spi.ExceptionBuilder;
import com.ibm.disthubmq.spi.Principal;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

/** This is a fairly general implementation of security.
 * Authentication is performed through an AuthClient using the
 * protocols listed in AUTH_PROTOCOLS.
 */

public class RealSecurity implements Security, ClientExceptionConstants, ClientLogConstants {

  private static final String copyright = "Licensed Material - Property of Example Corp. \n5648-C63 (c) Copyright Example Corp. 2000, 2001 - All Rights Reserved. \nUS Government Users Restricted Rights - Use, duplication or disclosure \nrestricted by GSA ADP Schedule Contract with Example Corp.";

  private static final DebugObject debug = new DebugObject("RealSecurity");

  // we store these off because they are not likely to be
  // changed during the life of the survice, yet
  // we want to allow the service to be configured
  // after creation during the construction phase
  protected ISSL issl = null;

  // the SSL credentials created with the ssl password
  protected Object isslCreds = null;

  // for fast client QOP processing, save the session info after
  // the actual auth protocol is performed
  protected SecurityContext sc;

  // for a fast path kludge for session keys
  protected Hashtable qopCache;

  protected static final Byte QOP_MINTEGRITY = new Byte(Qop.INTEGRITY);
  protected static final Byte QOP_PRIVACY = new Byte(Qop.PRIVACY);

  // used by the timer for canceling any long auth requests
  protected Socket toAuth = null;


  public RealSecurity () throws AuthException {

    if (debug.debugIt(32)) 
      debug.debug(-165922073994779L,"RealSecurity");
	  
    // if an SSL based auth protocol is to be loaded, the load the ssl provider
    if (AuthBase.SSLrequired(AuthBase.parseAuthProtocols(BaseConfig.getBaseConfig().AUTH_PROTOCOLS))) {
      try {
        // Both SSL_CLASS and SSL_PASSPHRASE_LOADER are loaded by name and must have a public
        // constructor that takes one String. Any failure here is turned into an AuthException, so
        // the service is never built with SSL half set up.
        Constructor c = Class.forName(BaseConfig.getBaseConfig().SSL_CLASS)
                        .getConstructor(new Class[] {String.class});
        issl = (ISSL) c.newInstance(BaseConfig.getBaseConfig().SSL_CLASS_ARGS);
        issl.setEnabledCipherSuites(BaseConfig.getBaseConfig().SSL_CIPHER_SUITES);
   
        if (debug.debugIt(16))
          debug.debug(-153415734321212L,"RealSecurity", "Loaded SSL_CLASS: " + 
                      BaseConfig.getBaseConfig().SSL_CLASS + " with args: " +
                      BaseConfig.getBaseConfig().SSL_CLASS_ARGS);

        // initilize the private and common credentials
        c = Class.forName(BaseConfig.getBaseConfig().SSL_PASSPHRASE_LOADER)
                  .getConstructor(new Class[] {String.class});
        GetSecureData gsd = (GetSecureData) c.newInstance(BaseConfig.getBaseConfig().SSL_PASSPHRASE_ARGS);

        String password = (String) gsd.getData();
        // The credentials are built once and kept in isslCreds. Every RealSecUsername made by this
        // instance hands them out through getSSLCredentials.
        isslCreds = issl.createCredentials(new String[]{BaseConfig.getBaseConfig().SSL_KEYRING_FILE, password});
      } catch(Exception e) {
        throw new AuthException(1, new RuntimeException(ExceptionBuilder.buildReasonString(841495238,new Object[]{new ExceptionWrapper(e)})), null);
      }
    }
    if (debug.debugIt(64)) 
         debug.debug(-142394261359015L, this, "RealSecurity");
  }

  /** creates a RealSecUsername compatible Principal
   */
  public Principal createPrincipal(String name, String password) {
    return new RealSecUsername(
      (name == null ? "" : name),
      (password == null ? "" : password));
  }

  public int authorize(Socket s, Principal p) throws IOException {

    if (debug.debugIt(32)) 
         debug.debug(-165922073994779L,"authorize", s);
    int remoteRelease;


    try {
    
      Properties outAuthMetaData = new Properties();
      outAuthMetaData.put("release", "1.2");
      short[] authProtocols = AuthBase.parseAuthProtocols(BaseConfig.getBaseConfig().AUTH_PROTOCOLS);
      AuthResult auth;

      // if an auth timeout was set, then start up a thread to wait for it
      if (BaseConfig.getBaseConfig().AUTH_TIMEOUT > 0) {
        // toAuth is published under the same monitor the AuthTimer waits on, so the timer sees the
        // socket it may have to close.
        synchronized (this) {
          toAuth = s;
          if (BaseConfig.getBaseConfig().THREADER != null)
            BaseConfig.getBaseConfig().THREADER.schedule(new AuthTimer(this, BaseConfig.getBaseConfig().AUTH_TIMEOUT));
          else
            new Thread(new AuthTimer(this, BaseConfig.getBaseConfig().AUTH_TIMEOUT)).start();
        }
      }
      // A Principal that is not an AuthPrincipal fails the cast here. The general catch below
      // reports that as an IOException.
      AuthClient ac = new AuthClient(s, (AuthPrincipal)p, outAuthMetaData, 
                                        authProtocols, issl);
      auth = ac.authenticate();
      // cancel any pending timer
      if (BaseConfig.getBaseConfig().AUTH_TIMEOUT > 0) {
        // Clearing toAuth and notifying wakes the timer early. It then finds nothing to close and
        // the socket stays open.
        synchronized (this) {
          toAuth = null;
          this.notifyAll();
        }
      }

      remoteRelease = Release.getRemoteRelease(auth.authMetaData.getProperty("release"));
      // A missing "qop" property counts as "false". Boolean.valueOf is true only for "true", in
      // any case.
      boolean remoteQop = (Boolean.valueOf(auth.authMetaData.getProperty("qop", "false"))).booleanValue();


      // the remote side may turn on QOP security
      if (remoteQop) BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY = true;

      // This is built after the remote side may have switched ENABLE_QOP_SECURITY on. That flag
      // lives in the shared BaseConfig, so the change is not limited to this instance.
      sc = new SecurityContext(p, auth.sharedSecret, BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY);
    }
    catch(CryptoInstantiationException e) {
      if (debug.debugIt(16))
        debug.debug(-153415734321212L,"authorize", "Failed with exception: " + new ExceptionWrapper(e));
      throw new IOException(ExceptionBuilder.buildReasonString(-911376984,new Object[]{e}));
    }
    catch(Exception e) {
      if (debug.debugIt(16))
        debug.debug(-153415734321212L,"authorize", "Failed with exception: " + new ExceptionWrapper(e));
      // may not be a IOException, but the net effect will be proper handling
      throw new IOException(ExceptionBuilder.buildReasonString(-873358984,new Object[]{e}));

    }

    // create the QOP cache only if it can be used
    if (BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY) qopCache = new Hashtable();
    // sc and qopCache are set only by authorize. outgoing, framePropagationMessage and the
    // fastpath in getQop depend on it having run first.
    if (debug.debugIt(64)) debug.debug(-142394261359015L,"authorize", new Integer(remoteRelease));
    return remoteRelease;
  }

  public MessageEncrypter incoming(byte[] b) throws IOException {

    if (debug.debugIt(32)) 
         debug.debug(-165922073994779L,"incoming", b);

    MessageProtection retval = null;

    // follow the same level of security checking as the reference service
    if (BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY) {
      // When QOP security is on, every incoming message is integrity-checked before its qop byte
      // is read.
      Qop.checkIntegrity(b, sc, false, BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY);

      int qop = Framing.qop(b);

      // session encrypted messages are decrypted in place
      if (qop == Qop.PRIVACY) {
        // Only privacy messages (qop 14) return a MessageProtection. For every other level the
        // result is null.
        retval = sc.getMP();
        Qop.sessionDecrypt(b, retval, sc.getServerKey(), sc.getDecryptIV());
      }
    }

    if (debug.debugIt(16)) 
         debug.debug(-153415734321212L,"incoming", Hex.toString(b));
    if (debug.debugIt(64)) debug.debug(-142394261359015L,"incoming", retval);
    return retval;

  }

  public byte[] outgoing(MessageHandle msg, byte qop) throws IOException {
    if (debug.debugIt(32)) 
         debug.debug(-165922073994779L,"outgoing", msg, new Byte(qop));

    // if not configured for full security, complain on anything
    // but the minimum qop
    if (!(BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY) && (qop != Qop.NONE)) {
      // Without QOP security, only the minimum qop 1 can be sent.
      throw new IOException(ExceptionBuilder.buildReasonString(-1015179332,null));
    }

    MessageProtection mp = (qop == Qop.PRIVACY) ? sc.getMP() : null;

    // The header room is sized with the session protection even when mp is null, so offset covers
    // the framing for the requested qop.
    int offset = Framing.overhead(qop, sc.getMP(), false);

    int size = msg.getEncodedLength(mp);
    byte[] retval = new byte[offset+size];
    // quick copy of all the data. We could be a bit more optimal by extracting the fields, but this is ok
    int written = msg.toByteArray(retval, offset, size, mp);

    // compute the digest, and frame the message
    if (qop == Qop.PRIVACY) written = 0; // will actually be encrypted when the context is protected 
    if (qop == Qop.NONE) {
      Framing.frameMessage(retval, msg.getInterpreterId(), msg.getEncodingSchema().getId(), retval.length);
    } else {
      // (qop & INTEGRITY) == INTEGRITY holds for both 6 and 14. For 14, written was reset to 0, so the digest
      // covers the whole body: with size 100 it spans retval[offset, offset+100).
      byte[] digest = null;

      // for minimum integrity, compute the digest over the just written data
      if ((qop & Qop.INTEGRITY) == Qop.INTEGRITY) digest = Qop.computeDigest(retval, offset + written, size - written, sc.getMP());
      // The encrypted-length argument is the 0 set above for privacy and -1 for any other level.
      Qop.frameMessage(retval, msg.getInterpreterId(), msg.getEncodingSchema().getId(), qop, (qop == Qop.PRIVACY ? written : -1), sc, digest, true, offset+size);
      // Channel protection is applied to the fully framed buffer, so it has to come after
      // frameMessage.
      Qop.channelProtect(retval, sc.getMP(), sc.getNextSendCount(), sc.getClientMAC());

    } 
    if (debug.debugIt(16)) 
         debug.debug(-153415734321212L,"outgoing", Hex.toString(retval));
    if (debug.debugIt(64)) debug.debug(-142394261359015L,"outgoing", retval);
    return retval;

  }

  /** wraps a pre-write-able data, for instance, a retransmit or login message, as complete
      packet
  */
  public byte[] framePropagationMessage(byte[] b) throws IOException {
    if (debug.debugIt(32)) 
         debug.debug(-165922073994779L,"framePropagationMessage", b);

    
    // The header is sized for privacy (14) when QOP security is on and for the minimum (1)
    // otherwise. The payload is then copied in right behind it.
    int offset = Framing.overhead(BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY ? Qop.PRIVACY : Qop.NONE, sc.getMP(), true);

    byte[] retval = new byte[offset+b.length];

    System.arraycopy(b, 0, retval, offset, b.length);

    if (BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY) {
      Qop.framePropagationMessage(retval, sc, true, retval.length);
    }
    else {
      Framing.framePropagationMessage(retval, retval.length);
    }

    if (debug.debugIt(64)) debug.debug(-142394261359015L,"framePropagationMessage", retval);
    return retval;
  }
  

  public byte getQop(MessageHandle msg) {

    if (debug.debugIt(32)) 
      debug.debug(-165922073994779L,"getQop", msg);

    // When QOP security is off, every message goes out at the minimum qop 1.
    byte qop = Qop.NONE;

    if (BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY) {

      // Choice 10 takes its qop from the control sub-choice, and choice 1 is the fastpath. Every
      // other choice gets the payload-required qop.
      int choice = msg.getChoice(149);
   
   
      // other than the fastpath special cases, all other messages
      // are strategically placed into one of two categoroes:
      // Payload required QOP and Single Hop control message required QOP

      // QOP for single hop control messages
      if (choice == 10) {
        qop = Qop.getSingleHopControlRequiredQop(msg.getChoice(162));
      }
      else if (choice != 1) { // filter out QOP NONE messages
        qop = Qop.getPayloadRequiredQop(choice);
      }
      else { // the fastpath
        // the logic is that the client may be QOP enabled, but the
        // remote server may not, so it cannot indicate that it has
        // QOP capabilities on the login

        // save the client ID string to avoid multiple calls
        String clientID = msg.getString(4);

        // look up the cached qop for this client
        Byte cacheValue = (Byte) qopCache.get(clientID);

        // On a cache hit, the qop recorded by qopUpdate for this client ID is used. On a miss, the
        // message is flagged for stripping and sent at 14, the highest level.
        if (cacheValue != null) {
          qop = cacheValue.byteValue();
        }
        else {
          // the service will extract the qop itself. Rather than trying an efficient
          // cache lookup and parse, just set a flag that all fastpath data strip 
          // is to be performed
          msg.setBoolean(1, true);

        // for now, just go with max security
        qop = Qop.PRIVACY;
        }
      }
    }
    if (debug.debugIt(64))
      debug.debug(-142394261359015L, "qopUpdate", new Byte(qop));
    return(qop);
  }

  /** updates the QOP cache using the login/fastpath info
   */
  public void qopUpdate(MessageHandle msg) throws IOException {

    if (debug.debugIt(32)) 
         debug.debug(-165922073994779L,"qopUpdate", msg);

    // The cache exists only when authorize ran with QOP security on.
    if (qopCache == null) throw new IOException(ExceptionBuilder.buildReasonString(-1015179332,null));

    // at this point we've cracked the msg - record the QOP level
    qopCache.put(msg.getString(45), new Byte(msg.getByte(44)));
   
    if (debug.debugIt(64)) debug.debug(-142394261359015L,"qopUpdate");

  }

  /** a timer for canceling long auth requests
   */
  static class AuthTimer implements Runnable {

    private RealSecurity instance;
    private long time;

    public AuthTimer(RealSecurity instance, long time) {
      this.instance = instance;
      this.time = time;
    }

    public void run() {
      try {
        // wait releases the monitor, so authorize can clear toAuth and notify. Whether the wait
        // ends by notify, timeout or a spurious wakeup, only a toAuth that is still set gets
        // closed. AUTH_TIMEOUT > 0 is checked before this timer is started, so time is never 0,
        // which would wait forever.
        synchronized (instance) {
          // in this naive implementation, we don't add any specific rambling to
          // this object - if you get a spurrious wakeup, that's because the authing
          // is taking a while, just close the sockets....
          instance.wait(time);
          // close with extream prejudice
          if (instance.toAuth !=null) {
            // Input and output are shut down separately and their errors ignored, so close is
            // still reached. Anything else thrown is only logged.
            try {
              instance.toAuth.shutdownInput();
            } catch (Throwable t) {
           }
           try {
             instance.toAuth.shutdownOutput();
            } catch (Throwable t) {
           }
          instance.toAuth.close();
          }
        }
      }
      catch (Throwable t) {
        if (Logger.logIt(1198397518584002L)) Logger.log(1198397518584002L, "RealSecurity", new Object[]{new ExceptionWrapper(t)});
      }
    }

  } 

  // this class abstracts the various types of user/group credentials
  public class RealSecUsername implements Principal, AuthPrincipal {

    protected String m_login;
    protected String m_passwd;
    
    public RealSecUsername(String login, String passwd) {
      m_login = login;
      m_passwd = passwd;
    }
    
    public String toString() { return m_login; }

    /**
     * Identity is the login alone, and the password plays no part in equality or hashing.
     * createPrincipal maps a null name to "", so m_login is not null for principals made there.
     */
    public int hashCode() { return m_login.hashCode(); }

    public String getName() { return m_login; }

    public String getPassword() { return m_passwd; }
    
    public Object getSSLCredentials() {
      return isslCreds;
    }

    public boolean equals(Object obj) {
      try {
        // A null or foreign object makes the cast or the field access throw, and that is reported
        // as false.
        RealSecUsername rsu = (RealSecUsername) obj;
        return (m_login.equals(rsu.m_login));
      }
      catch (Exception e) {
        return false;
      }
    }
     
  }


}
