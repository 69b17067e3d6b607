package com.torronix.develocity.artifactcache.obfuscated.filter;

import java.nio.file.Path;

/** Decides whether a file belongs in the stored content. */
public interface ArtifactCacheFilter {

    boolean accepts(Path absolutePath);
}
