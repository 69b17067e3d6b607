package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.NpmContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The entries of an npm cache: the content and index of _cacache. */
public class NpmContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final ConsoleLogger consoleLogger;

    public NpmContentProvider(Path home, ConsoleLogger consoleLogger) {
        this.root = CacheRoot.npmCache(home);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        List<ArtifactElement> elements = new ArrayList<>();
        for (NpmContentType type : NpmContentType.values()) {
            elements.addAll(ContentScanner.scan(root, type, file -> true));
        }
        consoleLogger.info("Found %s entries in %s", elements.size(), root.path());
        return new ExportResult(List.copyOf(elements));
    }
}
