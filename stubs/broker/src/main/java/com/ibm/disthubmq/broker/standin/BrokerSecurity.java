/*
 * STAND-IN for the real broker's side of authentication and message protection (the broker is a server that
 * can't be had here). It runs the server side of AuthClient's protocols (AuthBase) against the broker's user
 * list and protects frames with the library's own classes (SecurityContext with mirrored roles, Qop).
 */
package com.ibm.disthubmq.broker.standin;

import com.ibm.disthubmq.broker.reference.security.AuthBase;
import com.ibm.disthubmq.broker.reference.security.ISSLException;
import com.ibm.disthubmq.broker.reference.security.JSSEAdaptor;
import com.ibm.disthubmq.impl.formats.ByteSequence;
import com.ibm.disthubmq.impl.formats.Framing;
import com.ibm.disthubmq.impl.formats.MessageEncrypter;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.PropagationContext;
import com.ibm.disthubmq.impl.formats.SchemaRegistry;
import com.ibm.disthubmq.impl.security.CryptoInstantiationException;
import com.ibm.disthubmq.impl.security.MessageProtection;
import com.ibm.disthubmq.impl.security.Qop;
import com.ibm.disthubmq.impl.security.SecurityContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/** The broker's side of authentication (protocols PASSWORD and, after enableSSL, SSL) and of message protection. */
public class BrokerSecurity {

    private final Map<String, String> users;
    private final boolean qop;
    private JSSEAdaptor issl;
    private Object sslCredentials;

    /** users: name -> password; qop: ask every client for message protection. */
    public BrokerSecurity(Map<String, String> users, boolean qop) {
        this.users = users;
        this.qop = qop;
    }

    /** Admits the SSL protocol, with the broker's key and trusted certificates from a JKS keystore. */
    public void enableSSL(String keyStoreFile, String passphrase) throws IOException {
        try {
            JSSEAdaptor a = new JSSEAdaptor("Sun");
            sslCredentials = a.createCredentials(new String[] {keyStoreFile, passphrase});
            issl = a;
        } catch (ISSLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Runs the broker's side of the authentication on an accepted socket. A refused login (wrong name or
     * password, no acceptable protocol) is told to the client, then thrown as IOException; the caller closes s.
     */
    public Connection accept(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        if (in.readInt() != AuthBase.MAGIC) throw new IOException("not an authentication request");
        short chosen = 0;
        for (int n = in.readShort(); n > 0; n--) {
            short p = in.readShort();
            if (chosen == 0 && (p == AuthBase.PASSWORD || (p == AuthBase.SSL && issl != null))) chosen = p;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(buf);
        d.writeShort(chosen);
        byte[] challenge = AuthBase.nonce();
        if (chosen != 0) d.write(challenge);
        out.write(buf.toByteArray());
        out.flush();
        if (chosen == 0) throw new IOException("login refused: no acceptable protocol");
        Socket ssl = null;
        if (chosen == AuthBase.SSL) {
            try {
                ssl = AuthBase.startSSL(issl, s, sslCredentials, true);
                in = new DataInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
            } catch (ISSLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        String name = in.readUTF();
        byte[] nonce = AuthBase.readBytes(in, AuthBase.NONCE);
        byte[] proof = AuthBase.readBytes(in, 32);
        Properties clientMeta = AuthBase.readProperties(in);
        String password = users.get(name);
        byte[] key = AuthBase.passwordKey(name, password == null ? "" : password);
        buf.reset();
        if (password == null || !MessageDigest.isEqual(proof, AuthBase.derive(key, "client", challenge, nonce, name))) {
            out.write(0);
            out.flush();
            throw new IOException("login refused: " + name);
        }
        boolean qopOn = qop || Boolean.parseBoolean(clientMeta.getProperty("qop"));
        Properties meta = new Properties();
        meta.setProperty("release", "1.2");
        meta.setProperty("qop", String.valueOf(qopOn));
        d.writeByte(1);
        d.write(AuthBase.derive(key, "broker", challenge, nonce, name));
        AuthBase.writeProperties(d, meta);
        out.write(buf.toByteArray());
        out.flush();
        AuthBase.endSSL(ssl);
        try {
            return new Connection(name, qopOn, new SecurityContext(
                null, AuthBase.derive(key, "secret", challenge, nonce, name), qopOn, true));
        } catch (CryptoInstantiationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** One authenticated connection: its user and the protection of its frames. */
    public static class Connection {

        private final String user;
        private final boolean qop;
        private final SecurityContext sc;
        /** qop per key (field 4 of normal messages), as the broker's qop updates (choice 8) set it */
        private final Hashtable<String, Byte> qopCache = new Hashtable<String, Byte>();

        Connection(String user, boolean qop, SecurityContext sc) {
            this.user = user;
            this.qop = qop;
            this.sc = sc;
        }

        public String getUser() {
            return user;
        }

        public boolean isQop() {
            return qop;
        }

        /** Checks a received frame and decrypts it in place (qop 14); throws IOException when it is refused. */
        public MessageEncrypter incoming(byte[] frame) throws IOException {
            if (!qop) return null;
            Qop.checkIntegrity(frame, sc, true, true);
            if (Framing.qop(frame) != Qop.PRIVACY) return null;
            Qop.sessionDecrypt(frame, sc.getMP(), sc.getServerKey(), sc.getDecryptIV());
            return sc.getMP();
        }

        /** The message of a received frame, null for schema propagation (taken in); IOException when the frame is
         * refused or below the qop its message needs.
         */
        public MessageHandle receive(byte[] frame) throws IOException {
            MessageHandle m = SchemaRegistry.getMessageHandle(frame, incoming(frame));
            if (m != null && getQop(m) > Framing.qop(frame))
                throw new IOException("frame refused: qop " + Framing.qop(frame) + " below " + getQop(m));
            return m;
        }

        /** The qop a message needs either way, by the client's rules (RealSecurity.getQop); 1 without QOP. */
        public byte getQop(MessageHandle m) {
            if (!qop) return Qop.NONE;
            int choice = m.getChoice(149);
            if (choice == 10) return Qop.getSingleHopControlRequiredQop(m.getChoice(162));
            if (choice != 1) return Qop.getPayloadRequiredQop(choice);
            Byte cached = m.getString(4) == null ? null : qopCache.get(m.getString(4));
            return cached != null ? cached.byteValue() : Qop.PRIVACY;
        }

        /** Writes the propagation frames m's schemas need for ctx, then m (at getQop(m), at least integrity with
         * QOP, as the client refuses clear frames then). A qop update (choice 8) is recorded as the client will.
         */
        public synchronized void send(OutputStream out, MessageHandle m, PropagationContext ctx) throws IOException {
            if (m.getChoice(149) == 8 && m.getString(45) != null)
                qopCache.put(m.getString(45), Byte.valueOf(m.getByte(44)));
            for (ByteSequence bs = SchemaRegistry.getPropagationMessages(m.getSchemata(), ctx); bs != null; bs = bs.next) {
                byte[] body = new byte[bs.framelen];
                System.arraycopy(bs.frame, bs.offset, body, 0, bs.framelen);
                out.write(framePropagationMessage(body));
            }
            byte q = getQop(m);
            out.write(outgoing(m, qop && q < Qop.INTEGRITY ? Qop.INTEGRITY : q));
            out.flush();
        }

        /** m as one frame at qop q (1 without QOP; 1, 6 or 14 with it). */
        public synchronized byte[] outgoing(MessageHandle m, byte q) throws IOException {
            if (!qop && q != Qop.NONE) throw new IOException("qop " + q + " without message protection");
            int off = Framing.overhead(q, null, false);
            int size = m.getEncodedLength(null);
            byte[] f = new byte[off + size];
            m.toByteArray(f, off, size, null);
            if (q == Qop.NONE) {
                Framing.frameMessage(f, m.getInterpreterId(), m.getEncodingSchema().getId(), f.length);
            } else {
                MessageProtection mp = sc.getMP();
                Qop.frameMessage(f, m.getInterpreterId(), m.getEncodingSchema().getId(), q, q == Qop.PRIVACY ? 0 : -1,
                                 sc, Qop.computeDigest(f, off, size, mp), false, f.length);
            }
            return f;
        }

        /** A schema propagation body as one frame (encrypted with QOP, as the client does). */
        public synchronized byte[] framePropagationMessage(byte[] body) throws IOException {
            byte q = qop ? Qop.PRIVACY : Qop.NONE;
            byte[] f = new byte[Framing.overhead(q, null, true) + body.length];
            System.arraycopy(body, 0, f, Framing.overhead(q, null, true), body.length);
            if (qop) Qop.framePropagationMessage(f, sc, true, f.length);
            else Framing.framePropagationMessage(f, f.length);
            return f;
        }
    }
}
