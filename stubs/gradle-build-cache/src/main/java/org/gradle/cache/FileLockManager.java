// Stand-in written for this project (no registry serves this library): locks files against other threads and other processes.
package org.gradle.cache;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public interface FileLockManager {
    /** Locks the target (a directory is locked through a lock file inside it) until the returned lock is closed. */
    FileLock lock(File target, LockOptions options, String displayName) throws IOException;

    interface FileLock extends Closeable {
        File getLockFile();

        @Override
        void close() throws IOException;
    }

    /** OnDemand: a cache takes an exclusive lock around each use; None: no lock at all. */
    enum LockMode {
        OnDemand, Shared, Exclusive, None
    }
}
