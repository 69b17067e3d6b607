// Stand-in written for this project (no registry serves this library): turns the outputs of cacheable work into an entry archive and
// back.
package org.gradle.caching.internal.packaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.caching.internal.origin.OriginMetadata;
import org.gradle.internal.snapshot.FileSystemSnapshot;

public interface BuildCacheEntryPacker {
    /** Writes the origin metadata and every output tree of the entity; returns the number of archive entries. */
    long pack(CacheableEntity entity, Map<String, FileSystemSnapshot> snapshots, OutputStream output, OriginWriter originWriter) throws IOException;

    /** Replaces the entity's outputs with those in the archive. */
    UnpackResult unpack(CacheableEntity entity, InputStream input, OriginReader originReader) throws IOException;

    interface OriginWriter {
        void write(OutputStream output) throws IOException;
    }

    interface OriginReader {
        OriginMetadata read(InputStream input) throws IOException;
    }

    record UnpackResult(OriginMetadata originMetadata, long entries) {
    }
}
