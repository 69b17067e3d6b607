/*
 * Hashes a file's bytes with Guava's FarmHash fingerprint, which gives the same long for the same
 * content on every run.
 */
package com.torronix.develocity.artifactcache.obfuscated.hashing;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/** The 64-bit FarmHash fingerprint of a file's content. */
public final class FileHasher {

    public static long hash(Path file) {
        try {
            return Files.asByteSource(file.toFile()).hash(Hashing.farmHashFingerprint64()).asLong();
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    private FileHasher() {}
}
