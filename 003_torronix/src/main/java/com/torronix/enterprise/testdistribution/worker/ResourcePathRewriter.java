/*
 * Walks a directory tree and rewrites every regular file in place by passing its text through a
 * supplied string mapping. Each file is opened once through a buffered stream. Its kind is chosen
 * by its name (`.properties`) or by peeking at its leading bytes for a manifest version header,
 * and the stream is then reset so the chosen strategy reads from the first byte. Plain text is
 * rewritten line by line into a temp file beside the original, which then replaces it. Properties
 * and manifests are parsed, each value is mapped, and the result is stored back to the same file.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.process.OutputReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

class ResourcePathRewriter {

    /**
     * `Attributes.Name.MANIFEST_VERSION` prints as `Manifest-Version`, so this is
     * `Manifest-Version:`. Its bytes, encoded in the caller's charset, are compared with the start
     * of each file.
     */
    private static final String MANIFEST_VERSION_HEADER = Attributes.Name.MANIFEST_VERSION + ":";

    /**
     * Applied to every line of plain text files and to every value of properties and manifest
     * files; whatever it returns is written back.
     */
    private final Function<String, String> pathMapper;

    ResourcePathRewriter(Function<String, String> pathMapper) {
        this.pathMapper = pathMapper;
    }

    public void rewritePaths(Path targetPath, Charset charset) {
        // The walk stream holds directory handles until closed, hence the try-with-resources. An
        // `UncheckedIOException` from one file escapes `forEach`, so the walk stops at the first
        // file that fails.
        try (Stream<Path> paths = Files.walk(targetPath)) {
            paths
                .filter(Files::isRegularFile)
                .forEach(path -> rewriteFile(path, charset));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to process resources in " + targetPath, e);
        }
    }

    private void rewriteFile(Path file, Charset charset) {
        // `BufferedInputStream` supports mark/reset, which the header sniffing relies on. The
        // stream stays open until the strategy has finished rewriting.
        try (BufferedInputStream stream = new BufferedInputStream(Files.newInputStream(file))) {
            detectFileKind(file, stream, charset).rewrite(pathMapper, stream, file, charset);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to replace paths in " + file, e);
        }
    }

    private static FileRewriteStrategy detectFileKind(Path file, BufferedInputStream inputStream, Charset charset) throws IOException {
        // The name check comes first, so a `.properties` file is never sniffed, even if it begins
        // with the manifest header.
        if (file.getFileName().toString().endsWith(".properties")) {
            return FileRewriteStrategy.PROPERTIES_FILE;
        } else if (hasManifestHeader(inputStream, charset)) {
            return FileRewriteStrategy.MANIFEST_FILE;
        } else {
            return FileRewriteStrategy.REGULAR_TEXT_FILE;
        }
    }

    private static boolean hasManifestHeader(BufferedInputStream inputStream, Charset charset) throws IOException {
        byte[] header = MANIFEST_VERSION_HEADER.getBytes(charset);
        // The read limit equals the header length, which is exactly the number of bytes read
        // before `reset`, so the mark stays valid.
        inputStream.mark(header.length);
        try {
            byte[] buffer = new byte[header.length];
            // Fewer bytes than the header (for example an empty file, where `read` returns -1)
            // means not a manifest. A short read also gives false.
            return inputStream.read(buffer) == header.length && Arrays.equals(header, buffer);
        } finally {
            // Resetting in `finally` puts the stream back at byte 0 whatever the comparison found,
            // so no strategy ever sees a stream with the header already consumed.
            inputStream.reset();
        }
    }

    /**
     * Replaces the paths in a file in the way that fits its kind.
     */
    private enum FileRewriteStrategy {
        /**
         * Streams mapped lines into a temp file and then moves that file over the target.
         */
        REGULAR_TEXT_FILE {
            @SuppressFBWarnings(
                value = "SECPTI",
                justification = "Reading user-defined files is intentional")
            @Override
            void rewrite(
                Function<String, String> pathMapper,
                InputStream inputStream,
                Path targetFile,
                Charset charset
            ) throws IOException {
                // The temp file is created in the target's own directory, using the file name as
                // prefix. Both paths are therefore in the same directory when `move` runs.
                Path path = Files.createTempFile(targetFile.getParent(), targetFile.getFileName().toString(), "");
                try {
                    writeRewritten(pathMapper, inputStream, path, charset);
                    // The original is still being read until `writeRewritten` returns; it is
                    // replaced only after all mapped output has been written and the writer
                    // closed.
                    Files.move(path, targetFile, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the temp path no longer exists. This only removes a
                    // leftover when writing or moving failed.
                    Files.deleteIfExists(path);
                }
            }

            private void writeRewritten(
                Function<String, String> pathMapper,
                InputStream inputStream,
                Path target,
                Charset charset
            ) throws IOException {
                try (BufferedWriter writer = Files.newBufferedWriter(target, charset)) {
                    // Nothing but the mapper's output is written for each line: no separator is
                    // added here.
                    OutputReader.forEachLine(inputStream, charset, line -> {
                        try {
                            writer.write(pathMapper.apply(line));
                        } catch (IOException e) {
                            // The lambda cannot throw checked exceptions, so the write failure is
                            // wrapped. It escapes `forEachLine`, and the enclosing try closes the
                            // writer.
                            throw new UncheckedIOException("Failed while writing to " + target, e);
                        }
                    });
                }
            }
        },

        PROPERTIES_FILE {
            @Override
            void rewrite(
                Function<String, String> pathMapper,
                InputStream inputStream,
                Path targetFile,
                Charset charset
            ) throws IOException {
                Properties properties = new Properties();
                // The reader, and with it the input stream, is closed before the same file is
                // reopened for writing below.
                try (InputStreamReader reader = new InputStreamReader(inputStream, charset)) {
                    properties.load(reader);
                }
                // `stringPropertyNames` returns a set not backed by the `Properties` object, so
                // calling `setProperty` while iterating it is allowed.
                properties.stringPropertyNames()
                    .forEach(name -> properties.setProperty(name, pathMapper.apply(properties.getProperty(name))));
                try (BufferedWriter writer = Files.newBufferedWriter(targetFile, charset)) {
                    // A null comment means `store` writes only its date line. Comments and
                    // formatting of the source file are not kept.
                    properties.store(writer, null);
                }
            }
        },

        /**
         * The charset is unused because `Manifest` reads and writes its own fixed encoding.
         */
        MANIFEST_FILE {
            @Override
            void rewrite(
                Function<String, String> pathMapper,
                InputStream inputStream,
                Path targetPath,
                Charset ignored
            ) throws IOException {
                Manifest manifest = new Manifest();
                // Closing through this alias releases the file before it is reopened for output.
                try (InputStream stream = inputStream) {
                    manifest.read(inputStream);
                }

                // Both the main section and every named entry section get their values mapped.
                rewriteAttributes(pathMapper, manifest.getMainAttributes());
                manifest.getEntries().values().forEach(attributes -> rewriteAttributes(pathMapper, attributes));

                try (OutputStream stream = Files.newOutputStream(targetPath)) {
                    manifest.write(stream);
                }
            }

            private void rewriteAttributes(Function<String, String> pathMapper, Attributes attributes) {
                // Each value is replaced under its existing key. Values are cast to `String`,
                // which is what `Manifest.read` stores.
                attributes.forEach((rawKey, value) -> attributes.put(rawKey, pathMapper.apply((String) value)));
            }
        };

        /**
         * Receives a stream positioned at the file's first byte, reads it fully, and writes the
         * rewritten content to `targetFile`.
         */
        abstract void rewrite(
            Function<String, String> pathMapper,
            InputStream inputStream,
            Path targetFile,
            Charset charset
        ) throws IOException;
    }
}
