package com.torronix.develocity.artifactcache.obfuscated.support;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/**
 * Utilities for normalising path separators.
 */
public class PathUtils {

    private static final boolean IS_WINDOWS = "\\".equals(File.separator);

    private PathUtils() {
    }

    /**
     * Converts the input using {@link FilenameUtils#separatorsToUnix(String)} on Windows and leaves
     * it unchanged on POSIX systems.
     */
    public static String toUnixSeparators(String path) {
        if (IS_WINDOWS) {
            return FilenameUtils.separatorsToUnix(path);
        } else {
            return path;
        }
    }

    /**
     * Converts the input using {@link FilenameUtils#separatorsToUnix(String)} on Windows and leaves
     * it unchanged on POSIX systems.
     */
    public static String toUnixSeparators(Path path) {
        return toUnixSeparators(path.toString());
    }

}
