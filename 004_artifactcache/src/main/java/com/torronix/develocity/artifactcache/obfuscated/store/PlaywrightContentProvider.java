/*
 * Lists the browser folders of a Playwright install for one platform. ContentScanner.scan finds
 * candidates under the platform's root and leaves out the host-dependency marker. A second pass
 * then keeps only the folders that hold the installation-complete marker. Each folder it drops is
 * logged, and the final count is logged together with the platform.
 */
package com.torronix.develocity.artifactcache.obfuscated.store;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.content.PlaywrightContentType;
import com.torronix.develocity.artifactcache.obfuscated.docker2.StoreTasks;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The entries of a Playwright browsers directory: each browser folder whose installation
 * completed, for the platform it was installed on. The marker of validated host dependencies
 * stays behind, since it speaks for this host only.
 */
public class PlaywrightContentProvider implements StoreTasks {

    private final CacheRoot root;
    private final ConsoleLogger consoleLogger;

    public PlaywrightContentProvider(Path home, String platform, ConsoleLogger consoleLogger) {
        // The platform goes into the root, which reports it back through platform() for the log
        // line.
        this.root = CacheRoot.playwrightBrowsers(home, platform);
        this.consoleLogger = consoleLogger;
    }

    @Override
    public ExportResult export() {
        // The scan filter rejects any path whose file name equals the dependencies-validated
        // marker, wherever it sits.
        List<ArtifactElement> elements = ContentScanner.scan(root, PlaywrightContentType.PLAYWRIGHT_BROWSER,
                file -> !file.getFileName().toString().equals(PlaywrightContentType.DEPENDENCIES_VALIDATED_MARKER)).stream()
            .filter(element -> {
                // A folder counts as complete only if the marker sits directly inside it; a
                // half-finished download lacks it and is skipped rather than stored.
                boolean complete = Files.exists(element.getPath().resolve(PlaywrightContentType.INSTALLATION_COMPLETE_MARKER));
                if (!complete) {
                    consoleLogger.info("Skipping incomplete Playwright browser installation: %s", element.getPath());
                }
                return complete;
            })
            .toList();
        // Falls back to "unknown" when the root carries no platform.
        consoleLogger.info("Found %s Playwright browsers for %s in %s", elements.size(), root.platform().orElse("unknown"), root.path());
        // toList already yields an unmodifiable list, so no copy is made here.
        return new ExportResult(elements);
    }
}
