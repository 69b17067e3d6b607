// Stand-in written for this project (no registry serves this library): counts what directory snapshots visit.
package org.gradle.internal.snapshot.impl;

import java.util.concurrent.atomic.AtomicLong;

public final class DirectorySnapshotterStatistics {
    private DirectorySnapshotterStatistics() {
    }

    public static class Collector {
        private final AtomicLong directories = new AtomicLong();
        private final AtomicLong files = new AtomicLong();

        void visitedDirectory() {
            directories.incrementAndGet();
        }

        void visitedFile() {
            files.incrementAndGet();
        }

        @Override
        public String toString() {
            return "Visited " + directories.get() + " directories and " + files.get() + " files";
        }
    }
}
