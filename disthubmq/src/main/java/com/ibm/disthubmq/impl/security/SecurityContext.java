package com.ibm.disthubmq.impl.security;

import com.ibm.disthubmq.spi.Principal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The protection state of one authenticated connection: the keys, IVs and MAC keys derived from the shared
 * secret of the authentication (HMAC-SHA256 of the secret over a label per use and direction), the count of
 * frames sent and the count of the last frame received. The client sends with the "c2s" keys and receives with
 * the "s2c" ones; the broker's context has the roles mirrored. Without QOP no keys are derived.
 */
public class SecurityContext {

    private final MessageProtection mp;
    private final SecretKey receiveKey;
    private final byte[] receiveIV;
    private final SecretKey sendMAC;
    private final SecretKey receiveMAC;
    private long sendCount;
    private long receiveCount;

    /** The client's context. */
    public SecurityContext(Principal principal, byte[] sharedSecret, boolean qopEnabled)
        throws CryptoInstantiationException {
        this(principal, sharedSecret, qopEnabled, false);
    }

    /** brokerSide: the context of the broker's end of the connection (send and receive keys swapped). The
     * principal plays no part in the keys (the broker's side passes null).
     */
    public SecurityContext(Principal principal, byte[] sharedSecret, boolean qopEnabled, boolean brokerSide)
        throws CryptoInstantiationException {
        if (!qopEnabled) {
            mp = null;
            receiveKey = sendMAC = receiveMAC = null;
            receiveIV = null;
            return;
        }
        String send = brokerSide ? "s2c " : "c2s ";
        String receive = brokerSide ? "c2s " : "s2c ";
        try {
            Mac kdf = Mac.getInstance(MessageProtection.MAC);
            kdf.init(new SecretKeySpec(sharedSecret, MessageProtection.MAC));
            mp = new MessageProtection(derive(kdf, "digest"), derive(kdf, send + "key"),
                                       Arrays.copyOf(derive(kdf, send + "iv"), 16));
            receiveKey = new SecretKeySpec(derive(kdf, receive + "key"), "AES");
            receiveIV = Arrays.copyOf(derive(kdf, receive + "iv"), 16);
            sendMAC = new SecretKeySpec(derive(kdf, send + "mac"), MessageProtection.MAC);
            receiveMAC = new SecretKeySpec(derive(kdf, receive + "mac"), MessageProtection.MAC);
        } catch (GeneralSecurityException e) {
            throw new CryptoInstantiationException(e);
        }
    }

    private static byte[] derive(Mac kdf, String label) {
        return kdf.doFinal(label.getBytes(StandardCharsets.US_ASCII));
    }

    /** This side's cipher and digest; null without QOP. */
    public MessageProtection getMP() {
        return mp;
    }

    /** The key the peer encrypts with, i.e. the one that decrypts what comes in. */
    public SecretKey getServerKey() {
        return receiveKey;
    }

    /** The IV the peer encrypts with. */
    public byte[] getDecryptIV() {
        return receiveIV;
    }

    /** The MAC key of the frames this side sends. */
    public SecretKey getClientMAC() {
        return sendMAC;
    }

    /** The MAC key of the frames the peer sends. */
    public SecretKey getReceiveMAC() {
        return receiveMAC;
    }

    /** The count of the next frame sent (1, 2, ...). */
    public synchronized long getNextSendCount() {
        return ++sendCount;
    }

    /** Takes the count of a received frame; it must be the next one, so a frame replayed, dropped or reordered is
     * refused.
     */
    synchronized void acceptReceiveCount(long count) throws IOException {
        if (count != receiveCount + 1)
            throw new IOException("frame refused: send count " + count + ", expected " + (receiveCount + 1));
        receiveCount = count;
    }
}
