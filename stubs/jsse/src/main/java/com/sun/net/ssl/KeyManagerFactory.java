/*
 * STAND-IN for the old JSSE class com.sun.net.ssl.KeyManagerFactory, which is gone from the JDK. Only the members
 * JSSEAdaptor calls (by reflection); each hands on to javax.net.ssl.KeyManagerFactory.
 */
package com.sun.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

public class KeyManagerFactory {

    private final javax.net.ssl.KeyManagerFactory factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
        this.factory = factory;
    }

    /** A factory for the algorithm, e.g. "SunX509". */
    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    /** Takes the keys of the store, unlocked with the passphrase. */
    public void init(KeyStore ks, char[] passphrase) throws GeneralSecurityException {
        factory.init(ks, passphrase);
    }

    public KeyManager[] getKeyManagers() {
        javax.net.ssl.KeyManager[] jkm = factory.getKeyManagers();
        KeyManager[] km = new KeyManager[jkm.length];
        for (int i = 0; i < jkm.length; i++) km[i] = new KeyManager(jkm[i]);
        return km;
    }
}
