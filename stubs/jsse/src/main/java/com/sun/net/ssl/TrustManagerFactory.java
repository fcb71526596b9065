/*
 * STAND-IN for the old JSSE class com.sun.net.ssl.TrustManagerFactory, which is gone from the JDK. Only the members
 * JSSEAdaptor calls (by reflection); each hands on to javax.net.ssl.TrustManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public class TrustManagerFactory {

    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    /** A factory for the algorithm, e.g. "SunX509". */
    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    /** Trusts the certificates of the store. */
    public void init(KeyStore ks) throws KeyStoreException {
        factory.init(ks);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] jtm = factory.getTrustManagers();
        TrustManager[] tm = new TrustManager[jtm.length];
        for (int i = 0; i < jtm.length; i++) tm[i] = new TrustManager(jtm[i]);
        return tm;
    }
}
