/*
 * STAND-IN for the old JSSE type com.sun.net.ssl.TrustManager, which is gone from the JDK. JSSEAdaptor only needs
 * the type (for SSLContext.init's signature); it carries the javax.net.ssl trust manager it stands for.
 */
package com.sun.net.ssl;

public class TrustManager {

    final javax.net.ssl.TrustManager manager;

    TrustManager(javax.net.ssl.TrustManager manager) {
        this.manager = manager;
    }
}
