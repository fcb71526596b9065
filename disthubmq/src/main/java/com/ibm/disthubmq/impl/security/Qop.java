package com.ibm.disthubmq.impl.security;

import com.ibm.disthubmq.impl.formats.Framing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

/** Message protection on the frames (header in Framing; qop 6 and 14 have the protected header):
 * qop 6 (integrity) carries a digest of the body, qop 14 (privacy) also has the body encrypted; both carry the
 * send count and a channel MAC over the whole frame, so a changed, replayed or reordered frame is refused.
 */
public class Qop {

    public static final byte NONE = 1;
    public static final byte INTEGRITY = 6;
    public static final byte PRIVACY = 14;

    private static final int BODY = Framing.PROTECTED_HEADER_LENGTH;

    /** The qop a message of this kind (choice 149, other than the normal message 1 and control 10) needs:
     * integrity. Normal messages need privacy unless the broker set another level for them.
     */
    public static byte getPayloadRequiredQop(int choice) {
        return INTEGRITY;
    }

    /** The qop a single-hop control message (choice 162) needs: integrity. */
    public static byte getSingleHopControlRequiredQop(int controlKind) {
        return INTEGRITY;
    }

    /** The digest field for the len bytes at off (which run to the end of the frame): their length and their
     * HMAC under the session's digest key.
     */
    public static byte[] computeDigest(byte[] b, int off, int len, MessageProtection mp) throws IOException {
        return mp.digest(b, off, len);
    }

    /** Writes the protected header of a message frame of length len: qop 6 or 14, the encrypted length (the body
     * from encStart on, -1 for none) and the digest. With channelLater the caller calls channelProtect next (it
     * sets the count, encrypts and MACs); otherwise that is done here with sc's next send count.
     */
    public static void frameMessage(byte[] b, short interpId, short schemaId, byte qop, int encStart,
                                    SecurityContext sc, byte[] digest, boolean channelLater, int len)
        throws IOException {
        if (qop != INTEGRITY && qop != PRIVACY) throw new IllegalArgumentException("qop " + qop);
        Framing.writeHeader(b, qop, Framing.KIND_MESSAGE, interpId, schemaId, len);
        writeProtection(b, encStart < 0 ? -1 : len - BODY - encStart, digest);
        if (!channelLater) channelProtect(b, sc.getMP(), sc.getNextSendCount(), sc.getClientMAC());
    }

    /** Frames and protects a schema propagation body (at offset 88, frame length len): digest, encryption when
     * privacy, send count and channel MAC. Interpreter and schema ids as Framing.framePropagationMessage.
     */
    public static void framePropagationMessage(byte[] b, SecurityContext sc, boolean privacy, int len)
        throws IOException {
        Framing.writeHeader(b, privacy ? PRIVACY : INTEGRITY, Framing.KIND_PROPAGATION, (short) 1, (short) 0, len);
        writeProtection(b, privacy ? len - BODY : -1, sc.getMP().digest(b, BODY, len - BODY));
        channelProtect(b, sc.getMP(), sc.getNextSendCount(), sc.getClientMAC());
    }

    private static void writeProtection(byte[] b, int encLength, byte[] digest) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.putLong(Framing.OFF_SEND_COUNT, 0L).putInt(Framing.OFF_ENC_LENGTH, encLength);
        Arrays.fill(b, Framing.OFF_DIGEST, BODY, (byte) 0);
        if (digest != null) System.arraycopy(digest, 0, b, Framing.OFF_DIGEST, MessageProtection.DIGEST_LENGTH);
    }

    /** Puts the send count in the framed message, encrypts the part the header marks, and sets the channel MAC
     * (over the whole frame with the MAC field zeroed).
     */
    public static void channelProtect(byte[] b, MessageProtection mp, long count, SecretKey macKey)
        throws IOException {
        int len = Framing.fullLength(b);
        ByteBuffer.wrap(b).putLong(Framing.OFF_SEND_COUNT, count);
        int enc = ByteBuffer.wrap(b).getInt(Framing.OFF_ENC_LENGTH);
        if (enc >= 0) mp.encrypt(b, len - enc, enc, count);
        Arrays.fill(b, Framing.OFF_MAC, BODY, (byte) 0);
        System.arraycopy(mp.mac(macKey, null, b, 0, len), 0, b, Framing.OFF_MAC, BODY - Framing.OFF_MAC);
    }

    /** Checks a received frame when QOP is enabled: a qop-1 frame passes only with acceptClear; a protected one
     * must have the right channel MAC and the next send count, and at qop 6 the right digest (at qop 14 the digest
     * is checked by sessionDecrypt). Throws IOException on anything else.
     */
    public static void checkIntegrity(byte[] b, SecurityContext sc, boolean acceptClear, boolean enabled)
        throws IOException {
        if (!enabled) return;
        byte qop = Framing.qop(b);
        if (qop == NONE && acceptClear) return;
        if (qop != INTEGRITY && qop != PRIVACY) throw new IOException("frame refused: qop " + qop);
        int len = Framing.fullLength(b);
        if (len < BODY || len > b.length) throw new IOException("frame refused: length " + len);
        byte[] mac = Arrays.copyOfRange(b, Framing.OFF_MAC, BODY);
        Arrays.fill(b, Framing.OFF_MAC, BODY, (byte) 0);
        byte[] expected = sc.getMP().mac(sc.getReceiveMAC(), null, b, 0, len);
        System.arraycopy(mac, 0, b, Framing.OFF_MAC, mac.length);
        if (!MessageDigest.isEqual(mac, expected)) throw new IOException("frame refused: channel MAC");
        sc.acceptReceiveCount(ByteBuffer.wrap(b).getLong(Framing.OFF_SEND_COUNT));
        if (qop == INTEGRITY) checkDigest(b, sc.getMP(), len);
    }

    /** Decrypts a checked qop-14 frame in place with the peer's key and IV and checks its digest. */
    public static void sessionDecrypt(byte[] b, MessageProtection mp, SecretKey key, byte[] iv) throws IOException {
        int len = Framing.fullLength(b);
        ByteBuffer bb = ByteBuffer.wrap(b);
        int enc = bb.getInt(Framing.OFF_ENC_LENGTH);
        if (enc < 0 || enc > len - BODY) throw new IOException("frame refused: encrypted length " + enc);
        mp.decrypt(b, len - enc, enc, key, iv, bb.getLong(Framing.OFF_SEND_COUNT));
        checkDigest(b, mp, len);
    }

    private static void checkDigest(byte[] b, MessageProtection mp, int len) throws IOException {
        int covered = ByteBuffer.wrap(b).getInt(Framing.OFF_DIGEST);
        if (covered < 0 || covered > len - BODY) throw new IOException("frame refused: digest length " + covered);
        byte[] expected = mp.digest(b, len - covered, covered);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(b, Framing.OFF_DIGEST, Framing.OFF_MAC)))
            throw new IOException("frame refused: digest");
    }
}
