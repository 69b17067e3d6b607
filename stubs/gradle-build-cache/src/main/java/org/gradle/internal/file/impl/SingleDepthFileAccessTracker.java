// Stand-in written for this project (no registry serves this library): marks the use of the entry that a file
// belongs to, the entries being the paths at a fixed depth below a base directory.
package org.gradle.internal.file.impl;

import java.io.File;
import java.nio.file.Path;

import org.gradle.internal.file.FileAccessTimeJournal;
import org.gradle.internal.file.FileAccessTracker;

public class SingleDepthFileAccessTracker implements FileAccessTracker {
    private final FileAccessTimeJournal journal;
    private final Path baseDir;
    private final int depth;

    public SingleDepthFileAccessTracker(FileAccessTimeJournal journal, File baseDir, int depth) {
        this.journal = journal;
        this.baseDir = baseDir.toPath().toAbsolutePath().normalize();
        this.depth = depth;
    }

    /** Files outside the base directory, or above the depth, are not tracked. */
    @Override
    public void markAccessed(File file) {
        Path path = file.toPath().toAbsolutePath().normalize();
        if (!path.startsWith(baseDir)) {
            return;
        }
        Path relative = baseDir.relativize(path);
        if (relative.getNameCount() >= depth) {
            journal.setLastAccessTime(baseDir.resolve(relative.subpath(0, depth)).toFile(), System.currentTimeMillis());
        }
    }
}
