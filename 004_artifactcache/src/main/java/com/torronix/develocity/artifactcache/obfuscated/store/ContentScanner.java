package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.cache.TypeRegistry;
import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Finds the entries of a content type under a cache root by the type's path prefix. A prefix that
 * ends in "/" (or is empty) names a directory whose children are the entries, e.g.
 * "caches/modules-2/files-2.1/" gives one entry per group; any other prefix names the entries
 * themselves by the start of their name, e.g. "native" or "caches/[1-9]*&#47;fileHashes".
 */
final class ContentScanner {

    static List<ArtifactElement> scan(CacheRoot root, ElementType type, Predicate<Path> fileFilter) {
        return scan(root, type, type.getPathPrefix(), fileFilter);
    }

    /** The entries of the type at the given prefix, such as a directory below the type's own. */
    static List<ArtifactElement> scan(CacheRoot root, ElementType type, String prefix, Predicate<Path> fileFilter) {
        String[] segments = prefix.split("/", -1);
        List<Path> parents = List.of(root.path());
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i];
            List<Path> next = new ArrayList<>();
            for (Path parent : parents) {
                children(parent).filter(Files::isDirectory)
                    .filter(child -> TypeRegistry.prefixPattern(segment).matcher(child.getFileName().toString()).matches())
                    .forEach(next::add);
            }
            parents = next;
        }
        String last = segments[segments.length - 1];
        List<ArtifactElement> elements = new ArrayList<>();
        for (Path parent : parents) {
            children(parent)
                .filter(child -> child.getFileName().toString().startsWith(last))
                .filter(child -> !child.getFileName().toString().startsWith("."))
                .forEach(child -> elements.add(new ArtifactElement(root, type, root.path().relativize(child), fileFilter)));
        }
        return elements;
    }

    private static Stream<Path> children(Path dir) {
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        try (Stream<Path> children = ExceptionWrapper.call(() -> Files.list(dir))) {
            return children.sorted().toList().stream();
        }
    }

    private ContentScanner() {}
}
