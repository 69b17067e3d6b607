/*
 * Extracts archives found in an element directory into marker directories named after them, and
 * records one extraction event per call. accept lists the empty directories whose names end in
 * _extracted and derives the sibling archive name from each. It then unpacks zip files or gzip tar
 * files into the marker itself. A failure in one archive is logged and flagged but does not stop
 * the others. Because only empty markers are picked up, a marker that already holds files is not
 * extracted into again.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.SonarArchiveExtractionEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SonarArchiveRestorer implements PathConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(SonarArchiveRestorer.class);

    private static final List<String> ARCHIVE_SUFFIXES = List.of(".tar.gz", ".tgz", ".zip");

    @Override
    public void accept(Path elementDir) {
        // A missing path or one that is not a directory is ignored without beginning an event.
        if (!Files.isDirectory(elementDir)) {
            return;
        }

        SonarArchiveExtractionEvent event = new SonarArchiveExtractionEvent();
        event.begin();

        int count = 0;
        long bytes = 0L;
        boolean errors = false;

        List<Path> markerDirs = listArchiveDirs(elementDir);
        // The order comes from Files.list, which does not specify one, so archives may be
        // extracted in any order.
        for (Path markerDir : markerDirs) {
            Path archiveFile = archiveForMarker(markerDir);
            if (archiveFile == null) {
                continue;
            }
            // The byte total and count advance only after a whole archive succeeds; a failed
            // archive may still leave partly written files in its marker.
            try {
                bytes += extractArchive(archiveFile, markerDir);
                count += 1;
            } catch (IOException | RuntimeException e) {
                errors = true;
                LOG.warn("Failed to extract sonar archive {} into {}", archiveFile, markerDir, e);
            }
        }

        // The counters are always gathered, but they are copied onto the event only when
        // shouldCommit returns true.
        if (event.shouldCommit()) {
            event.directory = elementDir.toString();
            event.extractedArchives = count;
            event.extractedBytes = bytes;
            event.failed = errors;
            event.commit();
        }
    }

    // Empty "<archive>_extracted" directories mark archives that still need extracting
    private static List<Path> listArchiveDirs(Path elementDir) {
        List<Path> result = new ArrayList<>();
        // If the listing cannot be opened, a warning is logged and an empty list is returned, so
        // accept extracts nothing.
        try (Stream<Path> entries = Files.list(elementDir)) {
            entries
                .filter(p -> p.getFileName().toString().endsWith("_extracted"))
                .filter(Files::isDirectory)
                .filter(SonarArchiveRestorer::isEmptyMarkerDir)
                .forEach(result::add);
        } catch (IOException e) {
            LOG.warn("Failed to list contents of sonar element directory {}: {}", elementDir, e.getMessage());
        }
        return result;
    }

    /**
     * Strips the _extracted suffix to get the archive name. It returns that sibling only if the
     * name ends in a known suffix and the sibling is a regular file. For example,
     * lib.tgz_extracted maps to lib.tgz, while data_extracted gives null.
     */
    @Nullable private static Path archiveForMarker(Path markerDir) {
        String markerName = markerDir.getFileName().toString();
        if (!markerName.endsWith("_extracted")) {
            return null;
        }
        String archiveName = markerName.substring(0, markerName.length() - "_extracted".length());
        if (ARCHIVE_SUFFIXES.stream().noneMatch(archiveName::endsWith)) {
            return null;
        }
        Path sibling = markerDir.resolveSibling(archiveName);
        return Files.isRegularFile(sibling) ? sibling : null;
    }

    /**
     * A marker that cannot be listed counts as non-empty, so its archive is skipped.
     */
    private static boolean isEmptyMarkerDir(Path markerDir) {
        try (Stream<Path> entries = Files.list(markerDir)) {
            return entries.findAny().isEmpty();
        } catch (IOException e) {
            LOG.warn("Failed to inspect marker directory {}: {}", markerDir, e.getMessage());
            return false;
        }
    }

    /**
     * Chooses the format by file name alone: .zip goes to the zip reader, and anything else, which
     * here means .tar.gz or .tgz, is read as gzip-compressed tar.
     */
    private static long extractArchive(Path archiveFile, Path targetDir) throws IOException {
        String name = archiveFile.getFileName().toString();
        if (name.endsWith(".zip")) {
            return extractZip(archiveFile, targetDir);
        }
        return extractTarGz(archiveFile, targetDir);
    }

    private static long extractTarGz(Path archiveFile, Path targetDir) throws IOException {
        // The streams close in reverse order; tar entry names are decoded as UTF-8, and the byte
        // total comes from ArchiveExtractor's result.
        try (
            var fileIn = Files.newInputStream(archiveFile);
            var gzipIn = new GzipCompressorInputStream(fileIn);
            var tarIn = new TarArchiveInputStream(gzipIn, StandardCharsets.UTF_8.name())
        ) {
            return ArchiveExtractor.extract(tarIn, targetDir).extractedBytes();
        }
    }

    private static long extractZip(Path archiveFile, Path targetDir) throws IOException {
        Files.createDirectories(targetDir);
        long total = 0;
        try (
            var fileIn = Files.newInputStream(archiveFile);
            var zipIn = new ZipInputStream(fileIn)
        ) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                // Each entry name is resolved and normalized before the check. For example, ../x
                // under lib.zip_extracted normalizes to a path beside the marker and aborts the
                // whole archive with an IOException, keeping any files already written.
                Path target = targetDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(targetDir)) {
                    throw new IOException("Zip entry is outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // newOutputStream with no options creates or truncates, so an existing file of
                    // the same name is overwritten. transferTo copies only the current entry's
                    // bytes, which are summed uncompressed.
                    try (var out = Files.newOutputStream(target)) {
                        total += zipIn.transferTo(out);
                    }
                }
            }
        }
        return total;
    }

}
