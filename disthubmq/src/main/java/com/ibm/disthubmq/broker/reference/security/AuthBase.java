package com.ibm.disthubmq.broker.reference.security;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/** The authentication protocols and the pieces both sides of them use (AuthClient here, the broker's side
 * elsewhere). Protocols, by number and AUTH_PROTOCOLS name:
 * 1 PASSWORD: the broker sends a challenge, the client proves name and password with an HMAC keyed by a hash of
 *   them over the challenge and its own nonce, the broker proves it back, both derive the shared secret.
 * 2 SSL: the same exchange inside an SSL session over the socket, both sides with certificates.
 * Exchange (big-endian): client: int MAGIC, short n, n shorts (protocols offered, in order); broker: short chosen
 * (0 = none accepted), NONCE bytes challenge; [SSL handshake]; client: UTF name, NONCE bytes nonce, proof,
 * properties; broker: byte 1 + its proof + properties, or byte 0 (refused); [both close the SSL layer].
 * Properties: short count, then UTF key and UTF value each.
 */
public class AuthBase {

    public static final short PASSWORD = 1;
    public static final short SSL = 2;
    private static final String[] NAMES = {null, "PASSWORD", "SSL"};

    public static final int MAGIC = 0x44484131;
    public static final int NONCE = 32;

    /** The reason of the AuthException for a refused login. */
    public static final int REFUSED = 2;

    private static final SecureRandom random = new SecureRandom();

    /** The numbers of the protocols named in the setting (any case), in order; separators are spaces and commas. */
    public static short[] parseAuthProtocols(Object setting) {
        StringTokenizer st = new StringTokenizer(setting == null ? "" : setting.toString(), " ,\t");
        short[] protocols = new short[st.countTokens()];
        for (int i = 0; i < protocols.length; i++) {
            String name = st.nextToken();
            short p = 0;
            for (short j = 1; j < NAMES.length; j++)
                if (NAMES[j].equalsIgnoreCase(name)) p = j;
            if (p == 0) throw new IllegalArgumentException("unknown authentication protocol " + name);
            protocols[i] = p;
        }
        if (protocols.length == 0) throw new IllegalArgumentException("no authentication protocol");
        return protocols;
    }

    /** Whether one of the protocols runs over SSL. */
    public static boolean SSLrequired(short[] protocols) {
        for (int i = 0; i < protocols.length; i++)
            if (protocols[i] == SSL) return true;
        return false;
    }

    /** A fresh random nonce. */
    public static byte[] nonce() {
        byte[] n = new byte[NONCE];
        random.nextBytes(n);
        return n;
    }

    /** The key a name and password give: SHA-256 of both. */
    public static byte[] passwordKey(String name, String password) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(name.getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** HMAC-SHA256 under key of the label ("client" and "broker" proofs, "secret"), the two nonces and the name. */
    public static byte[] derive(byte[] key, String label, byte[] challenge, byte[] nonce, String name)
        throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(label.getBytes(StandardCharsets.US_ASCII));
            mac.update(challenge);
            mac.update(nonce);
            return mac.doFinal(name.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Runs the SSL handshake over the socket; brokerSide serves the session and asks for the client's certificate. */
    public static Socket startSSL(ISSL issl, Socket s, Object credentials, boolean brokerSide)
        throws IOException, ISSLException {
        if (issl == null || credentials == null) throw new IOException("SSL is not set up");
        Socket ssl = issl.createSession(s, credentials, brokerSide, brokerSide).getSocket();
        if (ssl instanceof SSLSocket) ((SSLSocket) ssl).startHandshake();
        return ssl;
    }

    /** Ends the SSL layer of a successful authentication (null: none) so the plain socket goes on clean for
     * the frames that follow: both sides send their close_notify and read up to the peer's, then close the layer
     * (the plain socket stays open). An SSL socket left open would be closed by its finalizer later, which
     * writes alerts into the middle of the frames.
     */
    public static void endSSL(Socket ssl) throws IOException {
        if (ssl == null) return;
        ssl.shutdownOutput();
        try {
            while (ssl.getInputStream().read() >= 0) {
                // nothing is sent after the last message of the exchange
            }
        } catch (java.net.SocketException e) {
            // the layer closed its input along with its output (TLS 1.2): nothing more to read
        }
        ssl.close();
    }

    public static byte[] readBytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    public static void writeProperties(DataOutputStream out, Properties p) throws IOException {
        out.writeShort(p.size());
        for (String k : p.stringPropertyNames()) {
            out.writeUTF(k);
            out.writeUTF(p.getProperty(k));
        }
    }

    public static Properties readProperties(DataInputStream in) throws IOException {
        Properties p = new Properties();
        for (int n = in.readShort(); n > 0; n--) p.setProperty(in.readUTF(), in.readUTF());
        return p;
    }
}
