/*
 * Implements CacheClient on a local directory with no server behind it: the deployment, version
 * and handshake calls return empty or fixed answers, and only lookup and download do their work
 * asynchronously. upload moves content files and putEntry writes encoded manifests into the store
 * directory, while fetchSizes, lookup and download read them back by cache key or by key prefix.
 * Staging, temporary and image paths come from the staging and restore directories, which the
 * constructor creates along with the store so later calls can assume they exist.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.PackageUrl;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession.RestoreEntry;
import com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession.StoreObserver;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Cache client that keeps its entries in a local directory.
 * <p>
 * Directory structure:
 * <pre>
 * {cacheDirectory}/
 *   staging/                    — files prepared for upload
 *   store/                      — cache entries and manifests, named after their cache keys
 *   restore/
 *     {hash(contentRoot)}/      — per-content-root directories
 *     artifact-cache-image.bin  — restore image path
 * </pre>
 */
class FileCache implements CacheClient {
    private final ConsoleLogger logger;
    private final Path stagingDir;
    private final Path storeDir;
    private final Path restoreDir;

    /**
     * Directories are created eagerly; ones that already exist are left alone, and a creation
     * failure surfaces from the constructor through ExceptionWrapper.
     */
    FileCache(Path cacheDirectory, ConsoleLogger logger) {
        this.logger = logger;
        this.stagingDir = cacheDirectory.resolve("staging");
        this.storeDir = cacheDirectory.resolve("store");
        this.restoreDir = cacheDirectory.resolve("restore");
        ExceptionWrapper.run(() -> {
            Files.createDirectories(stagingDir);
            Files.createDirectories(storeDir);
            Files.createDirectories(restoreDir);
        });
    }

    @Override
    public Optional<EdgeLocation> fetchDeployment() {
        return Optional.empty();
    }

    @Override
    public java.util.Optional<EdgeVersion> getEdgeVersion() {
        return java.util.Optional.empty();
    }

    @Override
    public java.util.concurrent.CompletableFuture<ServerState> fetchHandshake() {
        return java.util.concurrent.CompletableFuture.completedFuture(
            new ServerState(true, true, java.util.Optional.empty()));
    }

    @Override
    public java.util.concurrent.CompletableFuture<ContentSizes> fetchSizes(List<String> cacheKeys) {
        // Keys with no stored entry file are left out of the map rather than mapped to zero; a key
        // listed twice makes Collectors.toMap throw IllegalStateException.
        var sizes = cacheKeys.stream()
            .filter(this::hasEntry)
            .collect(java.util.stream.Collectors.toMap(key -> key, this::entrySize));
        return java.util.concurrent.CompletableFuture.completedFuture(
            new ContentSizes(sizes, java.util.Optional.empty()));
    }

    private boolean hasEntry(String cacheKey) {
        return Files.exists(storeDir.resolve(KeyHashes.entryFileName(cacheKey)));
    }

    private long entrySize(String cacheKey) {
        try {
            return Files.size(storeDir.resolve(KeyHashes.entryFileName(cacheKey)));
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public java.util.concurrent.CompletableFuture<Boolean> putEntry(String cacheKey, String data,
                                                                    StoreObserver observer) {
        // ManifestCodec compresses and encrypts the manifest text, and the observer is told the
        // encoded length, not the length of the text.
        byte[] blob = ManifestCodec.encode(data);
        writeManifest(cacheKey, blob);
        observer.onStored(blob.length);
        return java.util.concurrent.CompletableFuture.completedFuture(true);
    }

    private void writeManifest(String cacheKey, byte[] blob) {
        Path dest = storeDir.resolve(KeyHashes.manifestFileName(cacheKey));
        ExceptionWrapper.call(() -> Files.write(dest, blob));
    }

    /**
     * Moves the content file into the file store under the cache key.
     */
    @Override
    public java.util.concurrent.CompletableFuture<Boolean> upload(
            ElementType elementType,
            String cacheKey,
            Path artifact,
            long size,
            StoreObserver observer,
            java.util.Optional<PackageUrl> elementName) {
        Path destination = storeDir.resolve(KeyHashes.entryFileName(cacheKey));
        // A move, not a copy, so the artifact no longer exists at its old path; with no replace
        // option an existing entry under the same key makes the move fail. The observer receives
        // the size the caller passed in, not a measured one.
        ExceptionWrapper.call(() -> Files.move(artifact, destination));
        observer.onStored(size);
        return java.util.concurrent.CompletableFuture.completedFuture(true);
    }

    private java.util.Optional<Path> findLatestManifest(String prefix) {
        // Matches store files named "<prefix>-<anything>.json" and keeps the one with the newest
        // last-modified time; an error reading a timestamp during comparison escapes through
        // ExceptionWrapper.
        var pathMatcher = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:**/" + prefix + "-*.json");
        try (var files = Files.list(storeDir)) {
            return files
                .filter(pathMatcher::matches)
                .max((a, b) -> ExceptionWrapper.call(() -> Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b))));
        } catch (IOException e) {
            throw ExceptionWrapper.wrap(e);
        }
    }

    @Override
    public java.util.concurrent.CompletableFuture<java.util.Optional<Coordinates>> lookup(
            List<String> subjectPrefixes, RestoreEntry entry) {
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                // Prefixes are tried in the given order and the first with any matching manifest
                // wins, even when a later prefix has a newer one.
                var bestMatch = subjectPrefixes.stream()
                    .map(this::findLatestManifest)
                    .flatMap(java.util.Optional::stream)
                    .findFirst();
                if (bestMatch.isEmpty()) {
                    entry.markNotFound();
                    return java.util.Optional.empty();
                }
                var blob = Files.readAllBytes(bestMatch.get());
                // The restored size is the encoded blob length, recorded before the blob is
                // decoded.
                entry.markRestored(blob.length);
                var data = ManifestCodec.decode(blob);
                var fileName = bestMatch.get().getFileName().toString();
                // The template is the file name without ".json", so "lib-abc.json" gives
                // "lib-abc".
                var template = fileName.substring(0, fileName.length() - ".json".length());
                return java.util.Optional.of(new Coordinates(template, data));
            } catch (IOException | UncheckedIOException e) {
                entry.logFailureWithError(e.getMessage(), e);
                return java.util.Optional.empty();
            }
        });
    }

    /**
     * Extracts the archive stored under {@code cacheKey} into {@code artifact}.
     */
    @Override
    public java.util.concurrent.CompletableFuture<Boolean> download(
            ElementType elementType,
            String cacheKey,
            Path artifact,
            RestoreEntry entry,
            String tarPrefix,
            java.util.concurrent.Executor executor) {
        // Runs on the supplied executor; a missing entry is marked not found and an I/O failure
        // during extraction is logged on the entry, and both return false.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            var storedPath = storeDir.resolve(KeyHashes.entryFileName(cacheKey));
            if (Files.exists(storedPath)) {
                try (var in = Files.newInputStream(storedPath)) {
                    ArchiveExtractor.extract(in, artifact, tarPrefix, logger::log);
                    entry.markRestored(Files.size(storedPath));
                    return true;
                } catch (IOException e) {
                    entry.logFailureWithError(e.getMessage(), e);
                }
            } else {
                entry.markNotFound();
            }
            return false;
        }, executor);
    }

    @Override
    public Path resolvePath(Path artifact, String hash) {
        // The artifact argument is ignored: staged files sit directly under staging, named only by
        // hash.
        return stagingDir.resolve(hash);
    }

    @Override
    public Path resolveTempPath(Path artifact, String hash) {
        return contentDir(artifact).resolve(hash);
    }

    private Path contentDir(Path contentRoot) {
        // Each content root gets its own restore subdirectory, named by the hex form of a 64-bit
        // FarmHash fingerprint of its absolute, normalised path, so different spellings of one
        // path share it.
        var hash = com.google.common.hash.Hashing.farmHashFingerprint64()
            .hashString(contentRoot.toAbsolutePath().normalize().toString(), StandardCharsets.UTF_8);
        return restoreDir.resolve(Long.toHexString(hash.asLong()));
    }

    @Override
    public Path toCachePath(Path artifatc) {
        // Returns the same image file whatever path is passed.
        return restoreDir.resolve("artifact-cache-image.bin");
    }

    @Override
    public void close() {
        // No resources to release
    }
}
