/*
 * Moves restored content from a source directory into one cache root, one relative path at a time.
 * merge creates the root directory on every call. It moves the source path into place only when
 * nothing exists at the target, and otherwise logs and leaves the source where it is. isMissing
 * lets callers test that condition first.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.obfuscated.content.CacheRoot;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class ContentMerger {

    private final CacheRoot contentRoot;
    private final ConsoleLogger consoleLogger;

    public ContentMerger(CacheRoot contentRoot, ConsoleLogger consoleLogger) {
        this.contentRoot = contentRoot;
        this.consoleLogger = consoleLogger;
    }

    public CacheRoot getContentRoot() {
        return this.contentRoot;
    }

    /**
     * Files.notExists returns false when existence cannot be determined, so this reports a path as
     * missing only when it is known to be absent.
     */
    public boolean isMissing(String contentPath) {
        return Files.notExists(contentRoot.path().resolve(contentPath));
    }

    public void merge(Path sourceContentDir, String contentPath) {
        Path targetContentDir = contentRoot.path();

        ensureDirectory(targetContentDir);

        Path source = sourceContentDir.resolve(contentPath);
        Path target = targetContentDir.resolve(contentPath);

        if (Files.notExists(target)) {
            ExceptionWrapper.run(() -> {
                Files.createDirectories(target.getParent());
                // ATOMIC_MOVE makes Files.move throw instead of copying when an atomic rename is
                // not possible, for example across file stores.
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            });
        } else {
            consoleLogger.info("Not merging into %s (already exists): %s", contentRoot.location(), target);
        }
    }

    private static void ensureDirectory(Path dir) {
        ExceptionWrapper.call(() -> Files.createDirectories(dir));
        if (!Files.isDirectory(dir)) {
            throw new IllegalStateException("Not a directory: " + dir);
        }
    }

}
