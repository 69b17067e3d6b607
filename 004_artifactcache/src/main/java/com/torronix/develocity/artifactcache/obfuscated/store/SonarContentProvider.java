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
import java.util.function.Predicate;

/**
 * The entries of a SonarQube user home: the children of cache/. What SonarQube unpacked into an
 * "&lt;archive&gt;_extracted" folder is left out and the folder is stored empty, so that a restore
 * unpacks the archive again (SonarArchiveRestorer) instead of downloading its content twice.
 */
public class SonarContentProvider implements StoreTasks {

    private static final String EXTRACTED_SUFFIX = "_extracted";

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
            elements.addAll(ContentScanner.scan(root, type, notUnpacked(root.path())));
        }
        consoleLogger.info("Found %s entries in %s", elements.size(), root.path());
        return new ExportResult(List.copyOf(elements));
    }

    /** Accepts a path unless a folder above it, below the root, is an unpacked archive. */
    private static Predicate<Path> notUnpacked(Path root) {
        return path -> {
            for (Path parent = path.getParent(); parent != null && parent.startsWith(root) && !parent.equals(root); parent = parent.getParent()) {
                if (parent.getFileName().toString().endsWith(EXTRACTED_SUFFIX)) {
                    return false;
                }
            }
            return true;
        };
    }
}
