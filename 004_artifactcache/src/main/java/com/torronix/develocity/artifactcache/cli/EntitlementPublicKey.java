package com.torronix.develocity.artifactcache.cli;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The public key that entitlement tokens are verified against.
 * <p>
 * The key bundled with the original tool is not part of this source. In its place stands a
 * 2048-bit modulus made from SHA-512 digests of fixed text: no private key exists for it, so no
 * token verifies and every check-in ends in the entitlement error (signature not trusted).
 */
public final class EntitlementPublicKey {

    private static final int MODULUS_BYTES = 256;

    /** The modulus, unsigned big-endian. */
    public static byte[] keyMaterial() {
        try {
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            byte[] modulus = new byte[MODULUS_BYTES];
            for (int block = 0; block < MODULUS_BYTES / 64; block++) {
                byte[] digest = sha512.digest(("no entitlement key is bundled " + block).getBytes(StandardCharsets.US_ASCII));
                System.arraycopy(digest, 0, modulus, block * 64, 64);
            }
            modulus[0] |= (byte) 0x80;
            modulus[MODULUS_BYTES - 1] |= 1;
            return modulus;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public exponent, 65537, unsigned big-endian. */
    public static byte[] keyParameters() {
        return new byte[] {1, 0, 1};
    }

    private EntitlementPublicKey() {}
}
