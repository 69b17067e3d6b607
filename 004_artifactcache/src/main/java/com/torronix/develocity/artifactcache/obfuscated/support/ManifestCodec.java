package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.compression.Compression;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec for manifest blobs.
 * <p>
 * Manifests are compressed and then encrypted with AES/GCM under a key shared by all
 * readers and writers, so anyone holding the key can decrypt them; the GCM tag detects
 * tampering.
 * <p>
 * Wire format produced by {@link #encode}:
 * <pre>
 *   [12-byte GCM nonce] [ciphertext + 16-byte GCM tag]
 * </pre>
 * The GCM tag lives inside the ciphertext region as it is what AES/GCM emits
 * from {@code doFinal}. {@link #decode(byte[])} returns input that already looks
 * like plain JSON ({@link #isPlainJson(byte[])}) unchanged; nonces are chosen so
 * that an encrypted blob never starts that way.
 */
final class ManifestCodec {
    // Nonce size for GCM.
    private static final int IV_LENGTH = 12;

    // 128-bit authentication tag.
    private static final int TAG_LENGTH_BITS = 128;

    // 256-bit AES key shared by all manifest writers and readers.
    @SuppressFBWarnings("HARD_CODE_KEY")
    private static final byte[] KEY_BYTES = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0
    };

    private ManifestCodec() {
    }

    /**
     * Serialises a manifest to its encrypted wire form. Compression and encryption
     * are timed separately.
     *
     * @throws CodecException if compression or encryption fails
     */
    static byte[] encode(String json) {
        final com.torronix.develocity.artifactcache.obfuscated.events.ManifestEncodeEvent manifestEncode = new com.torronix.develocity.artifactcache.obfuscated.events.ManifestEncodeEvent();
        manifestEncode.begin();
        try {
            var plaintext = json.getBytes(StandardCharsets.UTF_8);
            manifestEncode.inputSize = plaintext.length;
            var start = System.nanoTime();
            var compressed = compress(plaintext);
            manifestEncode.compressDuration = System.nanoTime() - start;
            start = System.nanoTime();
            var result = encrypt(compressed);
            manifestEncode.encryptDuration = System.nanoTime() - start;
            manifestEncode.outputSize = result.length;
            return result;
        } catch (IOException | GeneralSecurityException e) {
            manifestEncode.failed = true;
            throw new CodecException("Failed to encode manifest", e);
        } finally {
            if (manifestEncode.shouldCommit()) {
                manifestEncode.commit();
            }
        }
    }

    /**
     * Inverts {@link #encode}. Input that already looks like plain JSON is
     * returned unchanged.
     *
     * @throws CodecException if decryption or decompression fails (tampered or corrupt input)
     */
    static String decode(byte[] blob) {
        if (isPlainJson(blob)) {
            return new String(blob, StandardCharsets.UTF_8);
        }
        final com.torronix.develocity.artifactcache.obfuscated.events.ManifestDecodeEvent manifestDecode = new com.torronix.develocity.artifactcache.obfuscated.events.ManifestDecodeEvent();
        manifestDecode.begin();
        try {
            return decodeWithTelemetry(blob, manifestDecode);
        } catch (CodecException e) {
            manifestDecode.failed = true;
            throw e;
        } finally {
            if (manifestDecode.shouldCommit()) {
                manifestDecode.commit();
            }
        }
    }

    /**
     * Reads and decodes a manifest file from disk.
     *
     * @throws CodecException if the file cannot be read or its contents cannot be decoded
     */
    static String readManifest(Path path) {
        try {
            return decode(Files.readAllBytes(path));
        } catch (IOException e) {
            throw new CodecException("Failed to read manifest file: " + path, e);
        }
    }

    private static String decodeWithTelemetry(byte[] encoded, com.torronix.develocity.artifactcache.obfuscated.events.ManifestDecodeEvent manifestDecode) {
        try {
            manifestDecode.inputSize = encoded.length;
            var start = System.nanoTime();
            var decrypted = decrypt(encoded);
            manifestDecode.decryptDuration = System.nanoTime() - start;
            start = System.nanoTime();
            var decompressed = decompress(decrypted);
            manifestDecode.decompressDuration = System.nanoTime() - start;
            manifestDecode.outputSize = decompressed.length;
            return new String(decompressed, StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException e) {
            throw new CodecException("Failed to decode manifest", e);
        }
    }

    private static boolean isPlainJson(byte[] blob) {
        return blob.length >= 2 && blob[0] == '{' && blob[1] == '"';
    }

    private static byte[] compress(byte[] data) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var compressed = Compression.compress(out)) {
            compressed.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] decompress(byte[] data) throws IOException {
        try (var in = Compression.decompress(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static final SecretKeySpec KEY_SPEC = new SecretKeySpec(ManifestCodec.KEY_BYTES, "AES");

    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte[] newIv() {
        var bytes = new byte[IV_LENGTH];
        do {
            RANDOM.nextBytes(bytes);
        } while ((bytes[0] == '{' && bytes[1] == '"'));
        return bytes;
    }

    private static byte[] encrypt(byte[] plaintext) throws GeneralSecurityException {
        final byte[] iv = newIv();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY_SPEC, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        var ciphertext = cipher.doFinal(plaintext);
        // Concatenate iv + ciphertext (ciphertext already includes the GCM tag)
        var result = new byte[IV_LENGTH + ciphertext.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(ciphertext, 0, result, IV_LENGTH, ciphertext.length);
        return result;
    }

    private static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        if (data.length < IV_LENGTH) {
            throw new CodecException("Encrypted manifest data is too short");
        }
        var iv = new byte[IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);

        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, KEY_SPEC, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Thrown when a manifest cannot be encoded, read or decoded.
     */
    static class CodecException extends RuntimeException {
        CodecException(String message) {
            super(message);
        }

        CodecException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
