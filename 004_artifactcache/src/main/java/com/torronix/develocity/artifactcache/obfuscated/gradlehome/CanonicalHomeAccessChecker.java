package com.torronix.develocity.artifactcache.obfuscated.gradlehome;

import com.torronix.develocity.artifactcache.obfuscated.fileaccess.FileAccessChecker;

import java.io.IOException;
import java.nio.file.Path;

/**
 * A {@link FileAccessChecker} that translates paths from a non-canonical home directory
 * (e.g. via symlinks) to the canonical home directory before querying the delegate.
 */
final class CanonicalHomeAccessChecker implements FileAccessChecker {

    private final FileAccessChecker delegate;
    private final Path home;
    private final Path canonicalHome;

    private CanonicalHomeAccessChecker(FileAccessChecker journal, Path home, Path canonicalHome) {
        this.delegate = journal;
        this.home = home;
        this.canonicalHome = canonicalHome;
    }

    /**
     * Create another {@link FileAccessChecker} that wraps the provided {@code journal}
     * if the canonical form of the provided {@code homePath} differs from it; otherwise, it returns {@code journal}.
     */
    static FileAccessChecker wrapIfNeeded(FileAccessChecker journal, Path homePath) {
        // The home is made absolute first, so the startsWith test in isAccessed compares absolute
        // paths.
        Path home = homePath.toAbsolutePath();
        Path canonicalHome = canonicalize(home);

        // The forms are compared as strings; when they are equal, no wrapper is created.
        return canonicalHome.toString().equals(home.toString()) ? journal :
                new CanonicalHomeAccessChecker(journal, home, canonicalHome);
    }

    @Override
    public boolean isAccessed(Path absolutePath) {
        // Only paths under home are rewritten. For example, if /h links to /data/h, then
        // /h/caches/x becomes /data/h/caches/x, and other paths pass unchanged.
        Path canonicalPath = absolutePath.startsWith(home) ?
                canonicalHome.resolve(home.relativize(absolutePath)): absolutePath;
        return delegate.isAccessed(canonicalPath);
    }

    /**
     * If canonical resolution fails, the absolute path is kept, so wrapIfNeeded returns the
     * journal unwrapped.
     */
    private static Path canonicalize(Path guh) {
        try {
            return guh.toFile().getCanonicalFile().toPath();
        } catch (IOException e) {
            return guh;
        }
    }

}
