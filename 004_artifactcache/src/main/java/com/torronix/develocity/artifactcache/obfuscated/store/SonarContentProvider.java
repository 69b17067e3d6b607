package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.SonarContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The entries of a SonarQube user home: the children of cache/. */
public class SonarContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final ConsoleLogger consoleLogger;

    public SonarContentProvider(Path home, ConsoleLogger consoleLogger) {
        this.root = CacheRoot.sonarCache(home);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        List<ArtifactElement> elements = new ArrayList<>();
        for (SonarContentType type : SonarContentType.values()) {
            elements.addAll(ContentScanner.scan(root, type, file -> true));
        }
        consoleLogger.info("Found %s entries in %s", elements.size(), root.path());
        return new ExportResult(List.copyOf(elements));
    }
}
