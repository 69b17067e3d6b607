package com.torronix.develocity.artifactcache.restorerecord;

/** The file form of a restore record: version 1 is the record's JSON, as it is. */
public final class RestoreRecordFormat {

    public static byte[] encode(byte[] json) {
        return json.clone();
    }

    private RestoreRecordFormat() {}
}
