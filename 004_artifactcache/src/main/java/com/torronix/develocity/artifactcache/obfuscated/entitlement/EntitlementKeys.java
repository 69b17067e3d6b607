/*
 * Builds the entitlement RSA public key from the material and parameters that EntitlementPublicKey
 * supplies. It parses the key on the first request and hands the same cached instance to every
 * later caller.
 */
package com.torronix.develocity.artifactcache.obfuscated.entitlement;

import com.torronix.develocity.artifactcache.cli.EntitlementPublicKey;
import com.torronix.develocity.artifactcache.obfuscated.crypto.RsaKeys;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

final class EntitlementKeys {

    private static RSAPublicKey publicKey;

    static synchronized RSAPublicKey publicKey() {
        // Parsing happens at most once on success; if it throws, the field stays null, so a later
        // call tries again.
        if (publicKey == null) {
            try {
                publicKey = RsaKeys.readPublicKey(EntitlementPublicKey.keyMaterial(), EntitlementPublicKey.keyParameters());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("RSA algorithm not found", e);
            } catch (InvalidKeySpecException e) {
                throw new IllegalStateException("Could not read public key", e);
            }
        }
        return publicKey;
    }

}
