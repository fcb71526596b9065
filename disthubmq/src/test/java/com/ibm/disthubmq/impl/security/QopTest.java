/*
 * Checks that a frame protected on a client SecurityContext passes Qop's checks on a broker
 * context made from the same secret, and fails once it is replayed, altered or sent without
 * protection. Frames come from RealSecurity.outgoing with the client context installed, so they
 * follow the real sending path. The broker context keeps state between checks, so the order of
 * checks in each test matters.
 */
package com.ibm.disthubmq.impl.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ibm.disthubmq.broker.reference.security.RealSecurity;
import com.ibm.disthubmq.impl.client.BaseConfig;
import com.ibm.disthubmq.impl.formats.Framing;
import com.ibm.disthubmq.impl.formats.MessageHandle;
import com.ibm.disthubmq.impl.formats.SchemaRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The protection rules of Qop between a client context and the broker's mirrored one. */
public class QopTest {

    private static final byte[] SECRET = "shared secret of both sides".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY = "the body of a message".getBytes(StandardCharsets.US_ASCII);

    /**
     * Both contexts come from the same SECRET and differ only in the side flag, so the broker
     * checks with the keys the client protects with.
     */
    private final SecurityContext client = context(false);
    private final SecurityContext broker = context(true);
    private final MessageHandle message = SchemaRegistry.getMessageHandle();

    {
        // Runs after the field initializers above, so message already exists; field 0 gets BODY.
        message.setByteArray(0, BODY);
    }

    private static SecurityContext context(boolean brokerSide) {
        try {
            return new SecurityContext(null, SECRET, true, brokerSide);
        } catch (CryptoInstantiationException e) {
            throw new AssertionError(e);
        }
    }

    /** A frame of the message, made by RealSecurity.outgoing on the client's context. */
    private byte[] frame(byte qop) throws Exception {
        BaseConfig config = BaseConfig.getBaseConfig();
        // ENABLE_QOP_SECURITY lives in the shared BaseConfig, so it is on only for this one call
        // and is reset in finally, even when outgoing throws.
        config.ENABLE_QOP_SECURITY = true;
        try {
            return new RealSecurity() {
                {
                    sc = client;
                }
            }.outgoing(message, qop);
        } finally {
            config.ENABLE_QOP_SECURITY = false;
        }
    }

    /** The message's body, unprotected. */
    private byte[] plainBody() {
        byte[] b = new byte[message.getEncodedLength(null)];
        message.toByteArray(b, 0, b.length, null);
        return b;
    }

    private void refused(byte[] f) {
        try {
            Qop.checkIntegrity(f, broker, false, true);
            fail("frame accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void integrityRefusesChangedByteReplayAndClearFrame() throws Exception {
        byte[] good = frame(Qop.INTEGRITY);
        byte[] copy = good.clone();
        // The original is checked first because the broker expects the next count; checking the
        // copy first would accept the copy and refuse the original.
        Qop.checkIntegrity(good, broker, false, true);
        refused(copy); // replayed: the count is not the next one

        byte[] changed = frame(Qop.INTEGRITY);
        changed[changed.length - 3] ^= 1;
        refused(changed.clone()); // channel MAC
        // even with the channel MAC made again over the change, the digest refuses it
        Qop.channelProtect(changed, client.getMP(), 2, client.getClientMAC());
        refused(changed);

        byte[] clear = new byte[Framing.HEADER_LENGTH + BODY.length];
        Framing.frameMessage(clear, (short) 1, (short) 7, clear.length);
        // A frame with only a header and a body is refused when the third argument of
        // checkIntegrity is false and accepted when it is true.
        refused(clear);
        Qop.checkIntegrity(clear, broker, true, true);
    }

    @Test
    public void privacyEncryptsAndDigestRefusesChange() throws Exception {
        byte[] f = frame(Qop.PRIVACY);
        byte[] body = Arrays.copyOfRange(f, Framing.PROTECTED_HEADER_LENGTH, f.length);
        assertFalse(Arrays.equals(plainBody(), body));
        // The integrity check runs on the still-encrypted frame; sessionDecrypt then rewrites the
        // body after PROTECTED_HEADER_LENGTH in place.
        Qop.checkIntegrity(f, broker, false, true);
        Qop.sessionDecrypt(f, broker.getMP(), broker.getServerKey(), broker.getDecryptIV());
        assertArrayEquals(plainBody(), Arrays.copyOfRange(f, Framing.PROTECTED_HEADER_LENGTH, f.length));

        byte[] h = frame(Qop.PRIVACY);
        h[h.length - 1] ^= 1; // AES/CTR flips the same plaintext bit: the digest refuses it
        try {
            // h never goes through checkIntegrity, so this refusal comes from sessionDecrypt
            // alone.
            Qop.sessionDecrypt(h, broker.getMP(), broker.getServerKey(), broker.getDecryptIV());
            fail("changed privacy frame accepted");
        } catch (IOException expected) {
        }
    }
}
