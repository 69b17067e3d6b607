/*
 * Builds one ContentMerger for each cache root and looks them up by the root's location;
 * findMerger returns empty for a location with no root, and hasMerger only tests that.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheLocation;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ContentMergerRegistry {

    private final Map<CacheLocation, ContentMerger> mergersByType;

    public ContentMergerRegistry(Collection<CacheRoot> contentRoots, ConsoleLogger consoleLogger) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two roots with the
        // same location make construction fail.
        this.mergersByType = contentRoots.stream()
            .map(cr -> new ContentMerger(cr, consoleLogger))
            .collect(Collectors.toMap(cm -> cm.getContentRoot().location(), Function.identity()));
    }

    public boolean hasMerger(CacheLocation restoredContentType) {
        return findMerger(restoredContentType).isPresent();
    }

    public Optional<ContentMerger> findMerger(CacheLocation cacheLocation) {
        return Optional.ofNullable(mergersByType.get(cacheLocation));
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public Map<CacheLocation, ContentMerger> getMergers() {
        return mergersByType;
    }

}
