package com.ibm.disthubmq.broker.reference.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.spi.AuthException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.Test;

/** Protocol parsing, the refusals of AuthClient and RealSecurity's SSL set-up. */
public class AuthTest {

    @Test
    public void parsesProtocolNamesInOrder() {
        short[] both = AuthBase.parseAuthProtocols("ssl, Password");
        assertArrayEquals(new short[] {2, 1}, both);
        assertTrue(AuthBase.SSLrequired(both));
        assertFalse(AuthBase.SSLrequired(AuthBase.parseAuthProtocols("PASSWORD")));
        for (String bad : new String[] {"KERBEROS", " , "}) {
            try {
                AuthBase.parseAuthProtocols(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void refusedWhenTheBrokerAcceptsNoProtocol() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket s = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
             Socket b = ss.accept()) {
            new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(b.getInputStream());
                    in.readInt();
                    in.readFully(new byte[2 * in.readShort()]);
                    b.getOutputStream().write(new byte[] {0, 0});
                } catch (Exception e) {
                    // the client then fails on the closed socket
                }
            }).start();
            new AuthClient(s, new RealSecurity().new RealSecUsername("u", "p"), new Properties(),
                           new short[] {AuthBase.PASSWORD}, null).authenticate();
            fail("authenticated");
        } catch (AuthException e) {
            assertEquals("no protocol offered is accepted", e.getMessage());
        }
    }

    @Test
    public void wrongKeystorePassphraseIsRefused() throws Exception {
        File ks = File.createTempFile("keys", ".jks");
        ks.deleteOnExit();
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        try (FileOutputStream out = new FileOutputStream(ks)) {
            store.store(out, "right".toCharArray());
        }
        BaseConfig c = BaseConfig.getBaseConfig();
        String protocols = c.AUTH_PROTOCOLS, file = c.SSL_KEYRING_FILE, args = c.SSL_PASSPHRASE_ARGS;
        try {
            c.AUTH_PROTOCOLS = "SSL";
            c.SSL_KEYRING_FILE = ks.getPath();
            c.SSL_PASSPHRASE_ARGS = "property:authtest.passphrase";
            System.setProperty("authtest.passphrase", "right");
            new RealSecurity();
            System.setProperty("authtest.passphrase", "wrong");
            try {
                new RealSecurity();
                fail("wrong passphrase accepted");
            } catch (AuthException expected) {
            }
        } finally {
            c.AUTH_PROTOCOLS = protocols;
            c.SSL_KEYRING_FILE = file;
            c.SSL_PASSPHRASE_ARGS = args;
        }
    }
}
