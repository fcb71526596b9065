/*
 * STAND-IN for the old JSSE class com.sun.net.ssl.SSLContext, which is gone from the JDK. Only the members
 * JSSEAdaptor calls (by reflection); each hands on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

public class SSLContext {

    private final javax.net.ssl.SSLContext context;
    private boolean initialized;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    /** A context for the protocol, e.g. "SSL". */
    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /** Unwraps the old-API managers and initialises the JDK context with them. */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.KeyManager[] jkm = null;
        javax.net.ssl.TrustManager[] jtm = null;
        if (km != null) {
            jkm = new javax.net.ssl.KeyManager[km.length];
            for (int i = 0; i < km.length; i++) jkm[i] = km[i].manager;
        }
        if (tm != null) {
            jtm = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) jtm[i] = tm[i].manager;
        }
        context.init(jkm, jtm, random);
        initialized = true;
    }

    /** The factory of the context; before init (JSSEAdaptor reads the default cipher suites so) that of the
     * default key and trust managers, as the old API gave.
     */
    public SSLSocketFactory getSocketFactory() {
        if (!initialized) {
            try {
                init(null, null, null);
            } catch (KeyManagementException e) {
                throw new IllegalStateException(e);
            }
        }
        return context.getSocketFactory();
    }
}
