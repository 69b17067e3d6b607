// Stand-in written for this project (no registry serves this library): a snapshot of files taken before they are
// stored in the build cache.
package org.gradle.internal.snapshot;

public interface FileSystemSnapshot {
}
