// Stand-in written for this project (no registry serves this library): a build cache that entries are loaded from and
// stored to, such as a remote one.
package org.gradle.caching;

import java.io.Closeable;

public interface BuildCacheService extends Closeable {
    /** True when the entry was found and handed to the reader. */
    boolean load(BuildCacheKey key, BuildCacheEntryReader reader) throws BuildCacheException;

    void store(BuildCacheKey key, BuildCacheEntryWriter writer) throws BuildCacheException;
}
