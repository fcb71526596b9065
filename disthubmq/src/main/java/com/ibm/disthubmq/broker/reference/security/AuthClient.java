/*
 * Runs the client half of the authentication exchange described in AuthBase over a newly connected
 * socket. authenticate sends the magic number and the offered protocols, reads the broker's choice
 * and challenge, and moves its streams onto an SSL layer when SSL is chosen. It then sends the
 * name, a fresh nonce, an HMAC proof and the metadata, checks the broker's proof and derives the
 * shared secret from the same key and nonces. The SSL layer, when used, is ended before returning,
 * so later frames run on the plain socket.
 */
package com.ibm.disthubmq.broker.reference.security;

import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.spi.AuthException;
import com.ibm.disthubmq.spi.AuthResult;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Properties;

/** The client side of the authentication (protocols in AuthBase) on a newly connected socket. */
public class AuthClient extends AuthBase {

    private final Socket socket;
    private final AuthPrincipal principal;
    private final Properties metaData;
    private final short[] protocols;
    private final ISSL issl;

    public AuthClient(Socket socket, AuthPrincipal principal, Properties metaData, short[] protocols, ISSL issl) {
        this.socket = socket;
        this.principal = principal;
        this.metaData = metaData;
        this.protocols = protocols;
        this.issl = issl;
    }

    /** Offers the protocols, proves the principal with the one the broker picks and gives the broker's metadata
     * ("release", "qop") and the shared secret. The metadata sent is ours plus "qop", whether QOP security is
     * configured here. A refused login is an AuthException.
     */
    public AuthResult authenticate() throws IOException, ISSLException, AuthException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // The first message is built in a buffer and written in one go; buf and d are reused for
        // the second message.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeInt(MAGIC);
        d.writeShort(protocols.length);
        for (int i = 0; i < protocols.length; i++) d.writeShort(protocols[i]);
        out.write(buf.toByteArray());
        out.flush();

        short chosen = in.readShort();
        // A choice of 0 means the broker accepted none of the offered protocols, so it is reported
        // as a refusal.
        if (chosen == 0) throw new AuthException(REFUSED, new IOException("no protocol offered is accepted"), null);
        boolean offered = false;
        // Rejects a broker that picks a protocol the client never offered.
        for (int i = 0; i < protocols.length; i++) offered |= protocols[i] == chosen;
        if (!offered) throw new IOException("broker chose protocol " + chosen + ", not offered");
        byte[] challenge = readBytes(in, NONCE);
        Socket ssl = null;
        if (chosen == SSL) {
            // From here on, in and out are replaced so the rest of the exchange travels inside the
            // SSL session.
            ssl = startSSL(issl, socket, principal.getSSLCredentials(), false);
            in = new DataInputStream(ssl.getInputStream());
            out = ssl.getOutputStream();
        }

        String name = principal.getName();
        byte[] key = passwordKey(name, principal.getPassword());
        byte[] nonce = nonce();
        Properties meta = (Properties) metaData.clone();
        // The clone keeps metaData itself unchanged; any "qop" key it held is overwritten.
        meta.setProperty("qop", String.valueOf(BaseConfig.getBaseConfig().ENABLE_QOP_SECURITY));
        // reset empties buf while d keeps writing into it, so only the second message is sent.
        buf.reset();
        d.writeUTF(name);
        d.write(nonce);
        d.write(derive(key, "client", challenge, nonce, name));
        writeProperties(d, meta);
        out.write(buf.toByteArray());
        out.flush();

        if (in.readByte() != 1) throw new AuthException(REFUSED, new IOException("login refused: " + name), null);
        // 32 bytes is the HMAC-SHA256 length, and isEqual compares the whole arrays.
        if (!MessageDigest.isEqual(readBytes(in, 32), derive(key, "broker", challenge, nonce, name)))
            throw new IOException("the broker failed to prove the password");
        AuthResult result = new AuthResult(readProperties(in), derive(key, "secret", challenge, nonce, name));
        // ssl is null when PASSWORD was chosen, and endSSL then returns at once.
        endSSL(ssl);
        return result;
    }
}
