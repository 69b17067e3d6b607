/*
 * Wraps streams in gzip for stored blobs, so blobs must be written through compress and read back
 * through decompress.
 */
package com.torronix.develocity.artifactcache.obfuscated.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The compression of stored blobs: gzip. */
public final class Compression {

    /**
     * The caller must close the returned stream so that the gzip trailer is written.
     */
    public static OutputStream compress(OutputStream out) throws IOException {
        return new GZIPOutputStream(out);
    }

    public static InputStream decompress(InputStream in) throws IOException {
        // GZIPInputStream reads the header at construction, so input that is not gzip fails here
        // with an IOException.
        return new GZIPInputStream(in);
    }

    private Compression() {}
}
