package com.ibm.disthubmq.broker.reference.security;

import com.ibm.disthubmq.broker.reference.DefaultExceptionConstants;
import com.ibm.disthubmq.broker.reference.DefaultLogConstants;
import com.ibm.disthubmq.broker.reference.SimpleFileUtil;
import com.ibm.disthubmq.impl.client.DebugObject;
import com.ibm.disthubmq.impl.util.Assert;
import com.ibm.disthubmq.impl.util.ExceptionWrapper;
import com.ibm.disthubmq.spi.ExceptionBuilder;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * The DistributedHubMQ Broker ISSL wrapper for the Java Secure Socket Extension (JSSE).
 * Currently supports the Sun and Tivoli JSSE implementations.
**/

public class JSSEAdaptor implements ISSL, DefaultExceptionConstants, DefaultLogConstants
{
   private static final String copyright            = 
      "Licensed Material - Property of Examplesoft \n" +
      "5648-C63 (c) Copyright Examplesoft 2000, 2001 - All Rights Reserved. \n" +
      "US Government Users Restricted Rights - Use, duplication or disclosure \n" +
      "restricted by GSA ADP Schedule Contract with Examplesoft.";

   protected static DebugObject debug = new DebugObject("JSSEAdaptor");

   protected static java.security.Provider
                               loadProvider = null;
   protected String[]          cipherSuites = null;

   // Stash method objects so we don't look them up every time

   protected Class             PROVIDER;
   /**
    * These are resolved once in the constructor and reused on every call, so all vendor calls go
    * through reflection on these handles.
    */
   protected Method            GETINSTANCE;
   protected Method            KM_GETINSTANCE;
   protected Method            TM_GETINSTANCE;
   protected Object[]          KTM_ARGS;
   protected Method            GETFACTORY;
   protected Method            GETCIPHERS;
   protected Method            KM_INIT;
   protected Method            TM_INIT;
   protected Method            CTX_INIT;
   protected Method            GETKM;
   protected Method            GETTM;
   protected Method            GETSOCKET;

  /**
   * The application's specific constructor.
   *
   * <p>Loads the vendor specific JSSE classes, looks up the methods used
   *    later on and registers the security provider.  The provider
   *    only has to be registered once.
   *
   * @param securityImplementation the name of the JSSE vendor to be used for
   *                               the ISSL socket factory implementation,
   *                               either "Sun" or "Tivoli".
   * @throws ISSLException Thrown when the vendor is unknown or its JSSE
   *                       classes cannot be loaded.
   */

   public JSSEAdaptor(String securityImplementation)
         throws ISSLException
   {

      // The match is exact and case-sensitive, so "sun" or "SUN" is rejected here.
      if (securityImplementation == null || !(securityImplementation.equals("Sun") || securityImplementation.equals("Tivoli")))
         throw new ISSLException(ExceptionBuilder.buildReasonString(-560201974, new Object[] {securityImplementation}));

      try
      {
         Class kmClass, tmClass;
         Class contextClass;
         Class providerClass;
         Class kmArgsClass;
         Class tmArgsClass;

         // Every local is assigned first so they are definitely assigned even through the Assert
         // branch.
         providerClass = contextClass = kmClass = tmClass = kmArgsClass = tmArgsClass = null;

         if (securityImplementation.equals("Sun"))
         {
            providerClass = Class.forName("com.sun.net.ssl.internal.ssl.Provider");
            contextClass  = Class.forName("com.sun.net.ssl.SSLContext");
            kmClass       = Class.forName("com.sun.net.ssl.KeyManagerFactory");
            tmClass       = Class.forName("com.sun.net.ssl.TrustManagerFactory");
            // The algorithm name is passed to both the KeyManagerFactory and the
            // TrustManagerFactory getInstance calls. It must match the vendor selected above.
            KTM_ARGS      = new Object[] {"SunX509"};
            // An empty array instance is used to obtain the array Class, e.g. KeyManager[], which
            // getMethod needs in order to find SSLContext.init.
            kmArgsClass   = Array.newInstance(Class.forName("com.sun.net.ssl.KeyManager"), 0).getClass();
            tmArgsClass   = Array.newInstance(Class.forName("com.sun.net.ssl.TrustManager"), 0).getClass();
         }

         else if (securityImplementation.equals("Tivoli"))
         {
            providerClass = Class.forName("com.ibm.jsse.IBMJSSEProvider");
            contextClass  = Class.forName("com.ibm.net.ssl.SSLContext");
            kmClass       = Class.forName("com.ibm.net.ssl.KeyManagerFactory");
            tmClass       = Class.forName("com.ibm.net.ssl.TrustManagerFactory");
            KTM_ARGS      = new Object[] {"IbmX509"};
            kmArgsClass   = Array.newInstance(Class.forName("com.ibm.net.ssl.KeyManager"), 0).getClass();
            tmArgsClass   = Array.newInstance(Class.forName("com.ibm.net.ssl.TrustManager"), 0).getClass();
         }
         else
         {
            // Unreachable, because the check above admits only the two vendors.
            Assert.failure();
         }

         PROVIDER       = providerClass;
         GETINSTANCE    = contextClass.getMethod("getInstance",
                             new Class[] {String.class});
         KM_GETINSTANCE = kmClass.getMethod("getInstance",
                             new Class[] {String.class});
         TM_GETINSTANCE = tmClass.getMethod("getInstance",
                             new Class[] {String.class});
         GETFACTORY     = contextClass.getMethod("getSocketFactory", new Class[] { });
         GETCIPHERS     = SSLSocketFactory.class
                             .getMethod("getDefaultCipherSuites", new Class[] { });
         KM_INIT        = kmClass.getMethod("init",
                             new Class[] {KeyStore.class, char[].class});
         TM_INIT        = tmClass.getMethod("init",
                             new Class[] {KeyStore.class});
         CTX_INIT       = contextClass.getMethod("init",
                             new Class[] {kmArgsClass, tmArgsClass, 
                                          SecureRandom.class});
         GETKM          = kmClass.getMethod("getKeyManagers", new Class[] {});
         GETTM          = tmClass.getMethod("getTrustManagers", new Class[] { });
         GETSOCKET      = SSLSocketFactory.class
                             .getMethod("createSocket",
                                        new Class[] {Socket.class, String.class, int.class, boolean.class});


         // The provider is held in a static field and registered at most once per class load. A
         // later adaptor for the other vendor does not register its own provider.
         if (loadProvider == null)
         {
            loadProvider = (java.security.Provider) PROVIDER.newInstance();
            java.security.Security.addProvider(loadProvider);
         }

         // Grab the list of default cipher suites for later use.
      
         try
         {
            // This throwaway "SSL" context is used only to read the default cipher suites. Each
            // credential set gets its own context in createCredentials().
            Object context = GETINSTANCE.invoke(null, new Object[] {"SSL"});
            Object factory = GETFACTORY.invoke(context, new Object[] {});
            cipherSuites   = (String[]) GETCIPHERS.invoke(factory, new Object[] {});
         }
         catch (InvocationTargetException e)
         {
            Throwable cause = e.getTargetException();

            // Only NoSuchAlgorithmException gets its own reason. Any other target exception is
            // rethrown and wrapped by the outer catch under the generic load failure.
            if (cause instanceof java.security.NoSuchAlgorithmException)
               throw new ISSLException(ExceptionBuilder.buildReasonString(537511824, new Object[] {new ExceptionWrapper(cause)}));
            else
               throw e;
         }
      }
      catch (ClassNotFoundException e)
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(-1359736116, new Object[] {new ExceptionWrapper(e)}));
      }
      catch (NoSuchMethodException e)
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(-1359736116, new Object[] {new ExceptionWrapper(e)}));
      }
      catch (InstantiationException e)
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(-1359736116, new Object[] {new ExceptionWrapper(e)}));
      }
      catch (IllegalAccessException e)
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(-1359736116, new Object[] {new ExceptionWrapper(e)}));
      }
      catch (InvocationTargetException e)
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(-1359736116, new Object[] {new ExceptionWrapper(e)}));
      }
   }

  /**
   * Returns a class-specific object encapsulating the SSLContext object created
   * from the user-supplied keystore file and password.
   *
   * <p>Here the keystore file and password are accepted in an 2-element array
   * of Strings.
   *
   * @param credentials A 2-element array of Strings containing the keystore file
   *                    name and password to be used for the creation of the SSLContext.
   * @exception ISSLException Thrown when an JSSE related error occurs.
   *            Encapsulates all original and resultant (e.g. CertificateException)
   *            exceptions.
  **/

   public Object createCredentials(Object credentials)
         throws ISSLException
   {
      String         keyStoreName = "";
      String         password;

      try
      {
         // The password is read before the name, so if the array is too short or not a String[],
         // the error message reports keyStoreName as "". Expected layout: {"keys.jks", "secret"}.
         password     = ((String []) credentials)[1];
         keyStoreName = ((String []) credentials)[0];

         KeyStore keyStore = KeyStore.getInstance("JKS");
         Object   context = GETINSTANCE.invoke(null, new Object[] {"SSL"});
         Object   tmFactory;
         Object   kmFactory = KM_GETINSTANCE.invoke(null, KTM_ARGS);

         tmFactory = TM_GETINSTANCE.invoke(null, KTM_ARGS);
         char[]   passphrase = password.toCharArray();

         // The keystore must be loaded before either factory is initialised. The same passphrase
         // unlocks both the store and its private keys.
         keyStore.load(SimpleFileUtil.staticOpenInputStream(keyStoreName, null, null), passphrase);
         KM_INIT.invoke(kmFactory, new Object[] {keyStore, passphrase});
         TM_INIT.invoke(tmFactory, new Object[]{keyStore});
         // A null SecureRandom lets the provider choose its default source.
         CTX_INIT.invoke(context, new Object[] {GETKM.invoke(kmFactory, new Object[] { }),
                                               GETTM.invoke(tmFactory, new Object[] { }),
                                               null});
         return context;
      } catch (Exception e) {
         // Every failure, including a cast or index error on credentials, is reported under one
         // reason that names the keystore.
         throw new ISSLException(ExceptionBuilder.buildReasonString(353898528, new Object []{keyStoreName, new ExceptionWrapper(e)}));
      }
   }

  /**
   * Obtains the SSLSocketFactory from the supplied SSLContext object,
   * uses it to create an SSLSocket on top of the supplied socket and wraps
   * the new SSLSocket in a class-specific ISSLSession implementation.
   *
   * <p>Here, the SSLSession simply contains a pointer to the new SSLSocket.
   *
   * @param caller           The socket about which the new SSLSocket will be built.
   * @param sslContext       The SSLContext Object
   * @param isClientSession  True means this session is to correspond to a client
   *                         connection; the socket is then not put in client mode.
   * @param hasClientAuth    True means client authentication is required
   *                         on this connection.
   * @exception ISSLException Thrown when an JSSE related error occurs.
   *            Encapsulates all original and resultant
   *            exceptions.
  **/

   public ISSLSession createSession(Socket caller, Object sslContext, boolean isClientSession, boolean hasClientAuth)
         throws ISSLException
   {
      try
      {
         // Set up SSL socket layered over the supplied socket

         Object factory = GETFACTORY.invoke(sslContext, new Object[] { });
         // The caller's socket is already connected, so these are fixed values rather than the
         // real peer. Passing false for autoClose means closing the SSL socket leaves the caller's
         // socket open.
         SSLSocket sessSocket = (SSLSocket) GETSOCKET.invoke(factory, new Object[] {caller, "DistHub", new Integer(1234), Boolean.FALSE});

         // This is normally the provider's default list read in the constructor, or the list set
         // through setEnabledCipherSuites().
         if (cipherSuites != null)
            sessSocket.setEnabledCipherSuites(cipherSuites);
         sessSocket.setNeedClientAuth(hasClientAuth);
         // Inverted on purpose, as the javadoc says: when isClientSession is true the socket is
         // put in server mode, and when it is false the socket is put in client mode.
         sessSocket.setUseClientMode(isClientSession == false);

         return new JSSEAdaptorSession(sessSocket);
      }
      catch (Exception e) 
      {
         throw new ISSLException(ExceptionBuilder.buildReasonString(295647088, new Object[] {new ExceptionWrapper(e)}));

      }
   }

  /**
   * Returns the list of enabled cipher suites.
   *
   * <p>These are the provider's default cipher suites unless they were
   * replaced by setEnabledCipherSuites().
   *
   * @return An array of cipher suite names.
  **/

   public String[] getEnabledCipherSuites()
   {
      // This returns the internal array itself, so changes by the caller are seen by later
      // sessions.
      return cipherSuites;
   }

  /**
   * Changes the list of enabled cipher suites.
   *
   * <p>Replaces the currently enabled list with the passed-in list of cipher
   * suite names.  A null or empty list leaves the current list unchanged.
   * Will not change the actual set (per JSSE/SSL API) until the SSLSocket
   * object is created in createSession().
   *
   * @param cipherSuiteList list of cipher suites in a String.  Each cipher suite
   *                        is separated by a space.
  **/

   public void setEnabledCipherSuites(String cipherSuiteList)
      throws ISSLException
   {
      // Only null and "" are skipped. A string of only spaces still replaces the list with an
      // empty array.
      if (cipherSuiteList != null
            && !cipherSuiteList.equals(""))
      {
         // The default delimiters split on spaces, tabs and newlines. For example, "A B  C" gives
         // {"A", "B", "C"}.
         StringTokenizer cipherSuiteTokenizer = new StringTokenizer(cipherSuiteList);
         Vector adding = new Vector();

         while (cipherSuiteTokenizer.hasMoreTokens())
         {
            String thisSuite = cipherSuiteTokenizer.nextToken();

            if (!thisSuite.equals(""))
               adding.add(thisSuite);
         }

         // The new list takes effect only for sessions created after this call.
         cipherSuites = new String[adding.size()];
         adding.copyInto(cipherSuites);
      }
   }

  /**
   * This method does nothing in this implementation.
   *
   * @param key property key
   * @param value property value
  **/

   public void setProperty(String key, String value)
   {
   }

  /**
   * This method does nothing and always returns null in this implementation.
   *
   * @param key property key
   * @return property value
  **/

   public String getProperty(String key)
   {
      return null;
   }

  /**
   * A session class that contains the actual SSLSocket.
  **/

   class JSSEAdaptorSession implements ISSLSession
   {
      SSLSocket sessSock;

      /**
       * A constructor for the session class.
       *
       * @param sessSock the new SSLSocket.
      **/
      
      public JSSEAdaptorSession(SSLSocket sessSock)
      {
         this.sessSock = sessSock;
      }

      /**
       * Returns the SSLSocket contained in this class.
       *
       * @return SSLSocket the SSLSocket.
      **/

      public Socket getSocket()
      {
         return sessSock;
      }

      /**
       * The JSSE interface doesn't support extraction of the master-secret as
       * the individual implementations do.  Returns null.
       *
       * @return null
      **/

      public byte[] getMasterSecret()
      {
         // Always null, because the master secret is not exposed through this interface.
         return null;
      }

      /**
       * Attempts to retrieve the user's id from the certificate.
       *
       * <p>Accepts the certificate
       * and extracts the identity information.  NOTE:  the method of doing this is
       * specific to the type of security provider being used.
       *
       * <p>Begins by retrieving the SSLSession from the SSLSocket and asks it for
       * an an array of X509Certificates.  The certificate contains an email address
       * field that includes the end-user's sign on id.
       *
       * @return the email address field, or an empty string if none is found.
      **/

      public String extractUserID()
      {
         try
         {
            // Extract the email address field to be used as the user ID.

            X509Certificate[] x509Cert = sessSock.getSession().getPeerCertificateChain();

            if (debug.debugIt(16))
               debug.debug(-153415734321212L, "JSSEAdaptorSession.extractUserID", "Cert string: " + x509Cert[0].getSubjectDN().toString());

            // The DN is split on commas and then on "=", and the attribute name must match
            // exactly once the spaces around it are trimmed. For example, "CN=A, EmailAddress=u1"
            // gives "u1". A value is cut at its first "=".
            StringTokenizer aToken = new StringTokenizer(x509Cert[0].getSubjectDN().toString(), ",");
            StringTokenizer bToken;

            while (aToken.hasMoreTokens())
            {
               bToken = new StringTokenizer(aToken.nextToken(), "=");

               if (bToken.nextToken().trim().equals("EmailAddress"))
               {
                  String userID = bToken.nextToken();

                  if (debug.debugIt(16))
                     debug.debug(-153415734321212L, "JSSEAdaptorSession.extractUserID", "returning: " + userID);

                  return userID;
               }
            }
         }
         catch (Exception e)
         {
            if (debug.debugIt(16))
               debug.debug(-153415734321212L, "JSSEAdaptorSession.extractUserID", "Exception occurred while extracting e-mail field: " + new ExceptionWrapper(e));
         }

         // Reached when there is no exact EmailAddress attribute or when any exception occurred.
         return "";
      }
   }
}
