/*
 * Lists an npm cache's entries for a store, but only when the index folder exists; with no index
 * nothing is listed, even if content exists. Each regular file under the content folder becomes
 * its own element, in path order, and the index folder becomes one last element with a per-bucket
 * predicate. Two optional filters read from the cache root decide the narrowing. The tarball
 * filter gates content files directly. Combined with the metadata filter, it yields the eviction
 * filter that builds the index's bucket predicate.
 */
package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.eviction.EvictionFilter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.npmcache.NpmContentFilter;
import com.torronix.develocity.artifactcache.obfuscated.npmcache.NpmEvictionFilter;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The entries of an npm cache: one per content blob of _cacache/content-v2, and the index
 * _cacache/index-v5 as one entry, which the content needs. When the npm hook's journals are
 * present, only the tarballs the build used are stored, and only the index buckets that point at
 * those tarballs or at the metadata the build used.
 */
public class NpmContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final ConsoleLogger consoleLogger;

    public NpmContentProvider(Path home, ConsoleLogger consoleLogger) {
        this.root = CacheRoot.npmCache(home);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        // The index location is the index type's path prefix resolved against the cache root, and
        // its presence decides whether anything is exported.
        Path index = root.path().resolve(NpmContentType.NPM_INDEX_V5.getPathPrefix());
        // Returning before the content walk means content is never stored without the index it
        // depends on.
        if (!Files.isDirectory(index)) {
            consoleLogger.info("Skipping npm content: no index in %s", index);
            return new ExportResult(List.of());
        }
        // Empty when the journals are absent, and then every content file passes the filter below.
        Optional<NpmContentFilter> tarballs = NpmContentFilter.fromTarballs(root.path(), consoleLogger);
        // Both optional filters go to combine; if its result is empty, the index is kept whole.
        Optional<EvictionFilter> eviction = NpmEvictionFilter.combine(tarballs, NpmContentFilter.fromMetadata(root.path(), consoleLogger));
        // The explicit type witness lets both the method reference and the fallback lambda become
        // Predicate<Path>; with no tarball filter every content file is accepted.
        Predicate<Path> contentFilter = tarballs.<Predicate<Path>>map(filter -> filter::accepts).orElse(file -> true);

        List<ArtifactElement> elements = new ArrayList<>();
        Path content = root.path().resolve(NpmContentType.NPM_CONTENT_V2.getPathPrefix());
        if (Files.isDirectory(content)) {
            // Files.walk holds directory handles open, so the stream is closed by
            // try-with-resources; ExceptionWrapper.call turns its IOException into an unchecked
            // failure.
            try (Stream<Path> files = ExceptionWrapper.call(() -> Files.walk(content))) {
                // Sorting by path gives the same element order on every run over the same files.
                files.filter(Files::isRegularFile).filter(contentFilter).sorted()
                    .forEach(file -> elements.add(new ArtifactElement(root, NpmContentType.NPM_CONTENT_V2, root.path().relativize(file))));
            }
        }
        // createFilter receives the index folder so it can judge the buckets inside it; without an
        // eviction filter every bucket is kept.
        Predicate<Path> bucketFilter = eviction.map(filter -> filter.createFilter(index)).orElse(bucket -> true);
        // The fourth argument restricts which files inside the index folder belong to this single
        // element.
        elements.add(new ArtifactElement(root, NpmContentType.NPM_INDEX_V5, root.path().relativize(index), bucketFilter));
        // The count includes the index element, so an index with no content files reports 1.
        consoleLogger.info("Found %s entries in %s%s", elements.size(), root.path(), tarballs.isPresent() ? " (narrowed by the npm journals)" : "");
        return new ExportResult(List.copyOf(elements));
    }
}
