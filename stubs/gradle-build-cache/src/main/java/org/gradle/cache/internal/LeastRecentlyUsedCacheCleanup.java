// Stand-in written for this project (no registry serves this library): deletes the cache entries that were not used since a time.
package org.gradle.cache.internal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.gradle.cache.CleanupAction;
import org.gradle.cache.PersistentCache;
import org.gradle.internal.file.FileAccessTimeJournal;

public class LeastRecentlyUsedCacheCleanup implements CleanupAction {
    private final SingleDepthFilesFinder finder;
    private final FileAccessTimeJournal journal;
    private final Supplier<Long> removeUnusedEntriesOlderThan;

    /** removeUnusedEntriesOlderThan gives, at each cleanup, the epoch milliseconds before which entries go. */
    public LeastRecentlyUsedCacheCleanup(SingleDepthFilesFinder finder, FileAccessTimeJournal journal, Supplier<Long> removeUnusedEntriesOlderThan) {
        this.finder = finder;
        this.journal = journal;
        this.removeUnusedEntriesOlderThan = removeUnusedEntriesOlderThan;
    }

    @Override
    public void clean(PersistentCache cache) throws IOException {
        long threshold = removeUnusedEntriesOlderThan.get();
        Collection<File> reserved = cache.getReservedCacheFiles();
        for (File entry : finder.find(cache.getBaseDir(), file -> !reserved.contains(file.getAbsoluteFile()))) {
            if (journal.getLastAccessTime(entry) < threshold) {
                try (Stream<Path> paths = Files.walk(entry.toPath())) {
                    List<Path> deepestFirst = paths.sorted(Comparator.reverseOrder()).toList();
                    for (Path path : deepestFirst) {
                        // Unlike Gradle's cleanup, which also drops a deleted entry's record from
                        // the access time journal, this stub deletes only the files and leaves the
                        // journal as it was.
                        Files.deleteIfExists(path);
                    }
                }
            }
        }
    }
}
