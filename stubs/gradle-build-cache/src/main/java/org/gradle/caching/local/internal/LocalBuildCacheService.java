// Stand-in written for this project (no registry serves this library): a build cache on this machine that hands out entries as files.
package org.gradle.caching.local.internal;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.gradle.caching.BuildCacheKey;

public interface LocalBuildCacheService extends Closeable {
    /** True when the entry was found and handed to the reader. */
    boolean loadLocally(BuildCacheKey key, EntryReader reader) throws IOException;

    /** Stores a copy of the file as the entry. */
    void storeLocally(BuildCacheKey key, File entry) throws IOException;

    interface EntryReader {
        void read(File entry) throws IOException;
    }
}
