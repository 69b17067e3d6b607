package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.CypressContentType;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The entries of a Cypress binary cache: each version folder that holds an installed binary
 * (its app package.json), for the platform it was installed on. The binary's state file, which
 * records its verification on this host, stays behind.
 */
public class CypressContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final ConsoleLogger consoleLogger;

    public CypressContentProvider(Path home, String platformKey, ConsoleLogger consoleLogger) {
        this.root = CacheRoot.cypressCache(home, platformKey);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        List<ArtifactElement> elements = ContentScanner.scan(root, CypressContentType.CYPRESS_BINARY,
                file -> !file.getFileName().toString().equals(CypressContentType.STATE_FILE)).stream()
            .filter(element -> Files.isRegularFile(element.getPath().resolve(CypressContentType.BINARY_MANIFEST))
                || Files.isRegularFile(element.getPath().resolve(CypressContentType.MACOS_BINARY_MANIFEST)))
            .toList();
        consoleLogger.info("Found %s Cypress binaries for %s in %s", elements.size(), root.platform().orElse("unknown"), root.path());
        return new ExportResult(elements);
    }
}
