/*
 * Pairs the path of a java executable with the major version given for it, unchanged and
 * immutable.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.nio.file.Path;

/**
 * A java executable and the major version of its installation.
 */
public final class JavaExecutable {
    private final Path path;
    /**
     * Stored as passed in; nothing here checks it against the executable at the path.
     */
    private final int majorVersion;

    private JavaExecutable(Path path, int majorVersion) {
        this.path = path;
        this.majorVersion = majorVersion;
    }

    public static JavaExecutable of(Path path, int majorVersion) {
        return new JavaExecutable(path, majorVersion);
    }

    public Path getPath() {
        return path;
    }

    public int getMajorVersion() {
        return majorVersion;
    }
}
