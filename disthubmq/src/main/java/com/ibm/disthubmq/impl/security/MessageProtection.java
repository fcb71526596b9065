package com.ibm.disthubmq.impl.security;

import com.ibm.disthubmq.impl.formats.MessageEncrypter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The cipher and digest of one side of a session: the digest key (shared by both directions), the key and IV
 * this side encrypts with (AES/CTR, the IV varied by the send count), and the HMAC engine used for digests and
 * channel MACs. The engines are shared, so each use is synchronized.
 */
public class MessageProtection implements MessageEncrypter {

    static final String CIPHER = "AES/CTR/NoPadding";
    static final String MAC = "HmacSHA256";

    /** Digest field: int covered length + the first 28 bytes of the HMAC. */
    static final int DIGEST_LENGTH = 32;

    private final SecretKey digestKey;
    private final SecretKey sendKey;
    private final byte[] sendIV;
    private final Cipher cipher;
    private final Mac mac;

    MessageProtection(byte[] digestKey, byte[] sendKey, byte[] sendIV) throws CryptoInstantiationException {
        this.digestKey = new SecretKeySpec(digestKey, MAC);
        this.sendKey = new SecretKeySpec(sendKey, "AES");
        this.sendIV = sendIV;
        try {
            cipher = Cipher.getInstance(CIPHER);
            mac = Mac.getInstance(MAC);
        } catch (GeneralSecurityException e) {
            throw new CryptoInstantiationException(e);
        }
    }

    /** The digest field for the len bytes at off. */
    synchronized byte[] digest(byte[] b, int off, int len) throws IOException {
        byte[] h = mac(digestKey, ByteBuffer.allocate(4).putInt(len).array(), b, off, len);
        byte[] d = new byte[DIGEST_LENGTH];
        ByteBuffer.wrap(d).putInt(len).put(h, 0, DIGEST_LENGTH - 4);
        return d;
    }

    /** HMAC-SHA256 under key of prefix (may be null) and the len bytes at off. */
    synchronized byte[] mac(SecretKey key, byte[] prefix, byte[] b, int off, int len) throws IOException {
        try {
            mac.init(key);
            if (prefix != null) mac.update(prefix);
            mac.update(b, off, len);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Encrypts the len bytes at off in place with this side's key, for the frame with this send count. */
    void encrypt(byte[] b, int off, int len, long count) throws IOException {
        crypt(Cipher.ENCRYPT_MODE, sendKey, sendIV, count, b, off, len);
    }

    /** Decrypts the len bytes at off in place with the peer's key and IV, for the frame with this send count. */
    void decrypt(byte[] b, int off, int len, SecretKey key, byte[] iv, long count) throws IOException {
        crypt(Cipher.DECRYPT_MODE, key, iv, count, b, off, len);
    }

    private synchronized void crypt(int mode, SecretKey key, byte[] iv, long count, byte[] b, int off, int len)
        throws IOException {
        // the count goes into the high half of the counter block, the block counter runs in the low half
        byte[] ctr = Arrays.copyOf(iv, 16);
        for (int i = 0; i < 8; i++) {
            ctr[i] ^= (byte) (count >>> (56 - 8 * i));
            ctr[i + 8] = 0;
        }
        try {
            cipher.init(mode, key, new IvParameterSpec(ctr));
            if (cipher.doFinal(b, off, len, b, off) != len) throw new IOException("short cipher output");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
