/*
 * Passes whole arrays to Bouncy Castle's RFC 8032 check, reading signature, key and message from
 * offset zero, so only the first length message bytes are covered.
 */
package crypto;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/** RFC 8032 Ed25519 signature verification, done by Bouncy Castle. */
public final class Ed25519Verifier {
    /** True when signature (64 bytes) is publicKey's (32 bytes) signature of the first length bytes of message. */
    public static boolean verify(byte[] signature, byte[] publicKey, byte[] message, int length) {
        return Ed25519.verify(signature, 0, publicKey, 0, message, 0, length);
    }
}
