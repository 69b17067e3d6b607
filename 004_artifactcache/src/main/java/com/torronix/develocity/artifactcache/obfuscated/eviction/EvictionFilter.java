package com.torronix.develocity.artifactcache.obfuscated.eviction;

import java.nio.file.Path;
import java.util.function.Predicate;

/** Gives, for an entry directory, the files of it that stay in the stored content. */
public interface EvictionFilter {

    Predicate<Path> createFilter(Path elementDirectory);
}
