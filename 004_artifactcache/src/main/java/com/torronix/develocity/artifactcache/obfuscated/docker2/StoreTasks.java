package com.torronix.develocity.artifactcache.obfuscated.docker2;

import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;

/** Finds the content of one tool that a store uploads. */
public interface StoreTasks {

    ExportResult export();
}
