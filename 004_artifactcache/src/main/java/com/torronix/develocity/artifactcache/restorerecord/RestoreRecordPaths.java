package com.torronix.develocity.artifactcache.restorerecord;

import java.nio.file.Path;

/** Where a content root keeps the record of its last restore. */
public final class RestoreRecordPaths {

    private static final Path RECORD_FILE = Path.of(".develocity", "artifact-cache", "restore", "restore-record.json");

    public static RestoreRecordPaths create() {
        return new RestoreRecordPaths();
    }

    public Path recordFile(Path contentRoot) {
        return contentRoot.resolve(RECORD_FILE);
    }

    private RestoreRecordPaths() {}
}
