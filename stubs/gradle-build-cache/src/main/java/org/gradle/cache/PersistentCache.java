// Stand-in written for this project (no registry serves this library): a directory shared by builds, used under a file lock.
package org.gradle.cache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface PersistentCache extends Closeable {
    File getBaseDir();

    /** The cache's own files in its directory, which cleanup leaves alone. */
    Collection<File> getReservedCacheFiles();

    /** Runs the action while this process holds the cache's lock. */
    <T> T withFileLock(LockedAction<T> action) throws IOException;

    interface LockedAction<T> {
        T run() throws IOException;
    }
}
