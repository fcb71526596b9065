/*
 * STAND-IN for the old JSSE type com.sun.net.ssl.KeyManager, which is gone from the JDK. JSSEAdaptor only needs
 * the type (for SSLContext.init's signature); it carries the javax.net.ssl key manager it stands for.
 */
package com.sun.net.ssl;

public class KeyManager {

    final javax.net.ssl.KeyManager manager;

    KeyManager(javax.net.ssl.KeyManager manager) {
        this.manager = manager;
    }
}
