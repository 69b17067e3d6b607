package com.torronix.develocity.artifactcache.obfuscated.fileaccess;

import java.nio.file.Path;

/** Tells whether a build used a file or directory, as its tool recorded. */
public interface FileAccessChecker {

    boolean isAccessed(Path absolutePath);
}
