// Stand-in written for this project (no registry serves this library): hashes file contents.
package org.gradle.internal.hash;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Gradle's DefaultFileHasher also has hash(file, length, lastModified); this stub offers only
 * hash(file).
 */
public class DefaultFileHasher {
    private final DefaultStreamHasher streamHasher;

    public DefaultFileHasher(DefaultStreamHasher streamHasher) {
        this.streamHasher = streamHasher;
    }

    public HashCode hash(File file) {
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return streamHasher.hash(input);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not hash file " + file, e);
        }
    }
}
