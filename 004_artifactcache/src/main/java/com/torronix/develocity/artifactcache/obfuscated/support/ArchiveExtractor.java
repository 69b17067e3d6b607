package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.compression.Compression;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Unpacks cache entries: gzip-compressed tar archives. Entries that would land outside the
 * destination are refused; a symbolic link that cannot be made is reported and skipped.
 */
public final class ArchiveExtractor {

    public record Extraction(long extractedBytes, int fileCount) {}

    /** Unpacks a compressed entry archive, described as {@code description} in messages. */
    public static Extraction extract(InputStream compressed, Path destination, String description, Consumer<String> warnings) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(Compression.decompress(compressed))) {
            return extract(tar, destination, warnings);
        } catch (IOException e) {
            throw new IOException("Could not unpack " + description + ": " + e.getMessage(), e);
        }
    }

    public static Extraction extract(TarArchiveInputStream tar, Path destination) throws IOException {
        return extract(tar, destination, warning -> {});
    }

    private static Extraction extract(TarArchiveInputStream tar, Path destination, Consumer<String> warnings) throws IOException {
        Path root = destination.toAbsolutePath().normalize();
        Files.createDirectories(root);
        long bytes = 0;
        int files = 0;
        TarArchiveEntry entry;
        while ((entry = tar.getNextEntry()) != null) {
            Path target = root.resolve(entry.getName()).normalize();
            if (!target.startsWith(root)) {
                throw new IOException("Archive entry outside of the destination: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else if (entry.isSymbolicLink()) {
                Files.createDirectories(target.getParent());
                try {
                    Files.createSymbolicLink(target, Path.of(entry.getLinkName()));
                } catch (IOException | UnsupportedOperationException e) {
                    warnings.accept("Could not create symbolic link %s -> %s: %s".formatted(target, entry.getLinkName(), e.getMessage()));
                }
            } else {
                Files.createDirectories(target.getParent());
                bytes += Files.copy(tar, target);
                files++;
                if ((entry.getMode() & 0100) != 0) {
                    target.toFile().setExecutable(true, false);
                }
            }
        }
        return new Extraction(bytes, files);
    }

    /** Counts the bytes read through it, e.g. the compressed size of a downloaded entry. */
    public static final class ArchiveReader extends FilterInputStream {
        private long bytesRead;

        public ArchiveReader(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                bytesRead++;
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                bytesRead += n;
            }
            return n;
        }

        public long bytesRead() {
            return bytesRead;
        }
    }

    private ArchiveExtractor() {}
}
