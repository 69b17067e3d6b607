package com.torronix.develocity.artifactcache.obfuscated.npmcache;

import com.torronix.develocity.artifactcache.obfuscated.eviction.EvictionFilter;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Eviction filter for npm. Keeps a bucket file iff its parseable {@code integrity} field is in
 * the union of tarball and metadata journal digests. Files with no parseable integrity are
 * kept (fail-open).
 */
public final class NpmEvictionFilter implements EvictionFilter {

    private final Set<String> keepHashes;

    private NpmEvictionFilter(Set<String> keepHexHashes) {
        this.keepHashes = keepHexHashes;
    }

    /**
     * Returns the eviction filter when both tarball and metadata journal sources are present and
     * the tarball source captured at least one digest; empty otherwise.
     */
    public static Optional<EvictionFilter> combine(Optional<NpmContentFilter> tarballFilter,
                                                    Optional<NpmContentFilter> metadataFilter) {
        // With no metadata source or an empty tarball set, no filter is returned.
        if (tarballFilter.isEmpty() || metadataFilter.isEmpty() || tarballFilter.get().hashes.isEmpty()) {
            return Optional.empty();
        }
        Set<String> keep = new HashSet<>(tarballFilter.get().hashes);
        keep.addAll(metadataFilter.get().hashes);
        // The union of both sets, frozen so it cannot change after construction.
        return Optional.of(new NpmEvictionFilter(Set.copyOf(keep)));
    }

    @Override
    public Predicate<Path> createFilter(Path elementDirectory) {
        // elementDirectory is not used; the kept digests are fixed at construction.
        return bucketFile -> {
            String integrity = NpmBucketIntegrity.readIntegrity(bucketFile);
            // null covers oversized, unreadable, integrity-less and non-sha512 buckets, and all of
            // these are kept.
            if (integrity == null) {
                return true;
            }
            return keepHashes.contains(integrity);
        };
    }

}
