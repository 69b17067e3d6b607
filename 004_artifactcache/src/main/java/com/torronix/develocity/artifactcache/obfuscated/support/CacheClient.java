/*
 * Declares the operations the CLI needs from a remote cache, most of them asynchronous through
 * CompletableFuture, along with small records for server state, upload coordinates and size
 * limits. Both SizeLimit records follow one rule: an empty limit accepts any size, and a size
 * equal to the limit still fits.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.enterprise.java.storage.StorageSize;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

interface CacheClient extends com.torronix.develocity.artifactcache.cli.exception.ExceptionAware {

    Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation> fetchDeployment();

    Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> getEdgeVersion();

    CompletableFuture<ServerState> fetchHandshake();

    CompletableFuture<ContentSizes> fetchSizes(List<String> contentIds);

    CompletableFuture<Boolean> putEntry(String contentId, String uploadUrl, com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession.StoreObserver observer);

    CompletableFuture<Boolean> upload(com.torronix.develocity.artifactcache.obfuscated.content.ElementType contentType, String contentId, Path inputFile, long inputFileSize, com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession.StoreObserver observer, Optional<com.torronix.develocity.artifactcache.obfuscated.content.PackageUrl> packageUrl);

    CompletableFuture<Optional<Coordinates>> lookup(List<String> contentIds, com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession.RestoreEntry entry);

    CompletableFuture<Boolean> download(com.torronix.develocity.artifactcache.obfuscated.content.ElementType contentType, String downloadUrl, Path outputFile, com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession.RestoreEntry receipt, String routeSalt, Executor taskExecutor);

    Path resolvePath(Path prefix, String relativePath);

    Path resolveTempPath(Path prefix, String name);

    Path toCachePath(Path destination);

    /**
     * isIdle is true only when both flags are false; for example, readable=false with
     * writable=true is not idle.
     */
    record ServerState(boolean readable, boolean writable, Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake> detail) {

        boolean isIdle() {
            return !readable && !writable;
        }
    }

    record Coordinates(String contentId, String uploadUrl) {}

    interface SizeLimit {

        boolean fits(long size);

        Optional<StorageSize> maxSize();
    }

    /**
     * supportsStorage is true exactly when the record is built by withStorageSize, which also
     * fills storageSize; withoutStorageSize leaves storageSize empty. fits looks only at
     * maxArtifactSize and never at storageSize.
     */
    record ArtifactSizeLimit(boolean supportsStorage, Optional<StorageSize> maxArtifactSize, Optional<StorageSize> storageSize) implements SizeLimit {

        static ArtifactSizeLimit withStorageSize(Optional<StorageSize> maxSize, StorageSize storage) {
            return new ArtifactSizeLimit(true, maxSize, Optional.of(storage));
        }

        static ArtifactSizeLimit withoutStorageSize(Optional<StorageSize> maxSize) {
            return new ArtifactSizeLimit(false, maxSize, Optional.empty());
        }

        @Override
        public boolean fits(long test) {
            // The bound is inclusive: with getBytes() of 100, a size of 100 fits and 101 does not;
            // with no maximum, every size fits.
            return maxArtifactSize.isEmpty() || test <= maxArtifactSize.get().getBytes();
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return maxArtifactSize;
        }
    }

    /**
     * Pairs the per-id sizes with an optional limit. fits uses the same inclusive rule as
     * ArtifactSizeLimit, and getSizes returns the same map as the accessor sizes().
     */
    record ContentSizes(Map<String, Long> sizes, Optional<StorageSize> limit) implements SizeLimit {

        @Override
        public boolean fits(long size) {
            return limit.isEmpty() || size <= limit.get().getBytes();
        }

        @Override
        public Optional<StorageSize> maxSize() {
            return limit;
        }

        public Map<String, Long> getSizes() {
            return sizes;
        }
    }
}
