// Stand-in written for this project (no registry serves this library): gzip-compresses what another packer writes.
package org.gradle.caching.internal.packaging.impl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.packaging.BuildCacheEntryPacker;
import org.gradle.internal.snapshot.FileSystemSnapshot;

public class GZipBuildCacheEntryPacker implements BuildCacheEntryPacker {
    private final BuildCacheEntryPacker delegate;

    public GZipBuildCacheEntryPacker(BuildCacheEntryPacker delegate) {
        this.delegate = delegate;
    }

    /** The given stream is left open. */
    @Override
    public long pack(CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, OutputStream output, OriginWriter originWriter) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(new FilterOutputStream(output) {
            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                out.write(bytes, offset, length);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        }, 64 * 1024);
        try (gzip) {
            return delegate.pack(entity, snapshots, gzip, originWriter);
        }
    }

    @Override
    public UnpackResult unpack(CacheableEntity entity, InputStream input, OriginReader originReader) throws IOException {
        return delegate.unpack(entity, new GZIPInputStream(input, 64 * 1024), originReader);
    }
}
