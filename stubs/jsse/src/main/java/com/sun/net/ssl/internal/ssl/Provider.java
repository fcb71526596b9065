/*
 * STAND-IN for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which is gone from the JDK.
 * JSSEAdaptor("Sun") loads it by name and registers it with java.security.Security. The JDK's own SunJSSE
 * provider does the SSL work, so this provider registers no services of its own.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSEStandin", "17", "stand-in for the old com.sun.net.ssl provider; SSL is done by SunJSSE");
    }
}
