package com.torronix.develocity.artifactcache.obfuscated.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public final class RsaKeys {

    /**
     * Builds an RSA public key from its modulus (the key material) and public exponent (the key
     * parameters), both unsigned big-endian bytes.
     */
    public static RSAPublicKey readPublicKey(byte[] keyMaterial, byte[] keyParameters) throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, keyMaterial), new BigInteger(1, keyParameters));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    private RsaKeys() {}
}
