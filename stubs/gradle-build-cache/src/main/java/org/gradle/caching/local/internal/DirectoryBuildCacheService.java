// Stand-in written for this project (no registry serves this library): a local build cache holding one file per entry, named by its
// key, in the directory of a persistent cache.
package org.gradle.caching.local.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.gradle.cache.PersistentCache;
import org.gradle.caching.BuildCacheKey;
import org.gradle.internal.file.FileAccessTracker;

public class DirectoryBuildCacheService implements LocalBuildCacheService {
    private final PersistentCache cache;
    private final FileAccessTracker accessTracker;
    private final String failedFileSuffix;

    /** An entry that its reader fails on is renamed with failedFileSuffix, so that later builds no longer load it. */
    public DirectoryBuildCacheService(PersistentCache cache, FileAccessTracker accessTracker, String failedFileSuffix) {
        this.cache = cache;
        this.accessTracker = accessTracker;
        this.failedFileSuffix = failedFileSuffix;
    }

    @Override
    public boolean loadLocally(BuildCacheKey key, EntryReader reader) throws IOException {
        return cache.withFileLock(() -> {
            File file = entryFile(key);
            if (!file.isFile()) {
                return false;
            }
            accessTracker.markAccessed(file);
            try {
                reader.read(file);
            } catch (IOException | RuntimeException e) {
                Files.move(file.toPath(), new File(file.getPath() + failedFileSuffix).toPath(), StandardCopyOption.REPLACE_EXISTING);
                throw e;
            }
            return true;
        });
    }

    @Override
    public void storeLocally(BuildCacheKey key, File entry) throws IOException {
        cache.withFileLock(() -> {
            File target = entryFile(key);
            File part = new File(target.getPath() + ".part");
            Files.copy(entry.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            accessTracker.markAccessed(target);
            return null;
        });
    }

    private File entryFile(BuildCacheKey key) {
        return new File(cache.getBaseDir(), key.getHashCode());
    }

    @Override
    public void close() throws IOException {
        cache.close();
    }
}
