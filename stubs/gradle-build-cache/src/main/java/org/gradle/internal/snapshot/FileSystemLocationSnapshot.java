// Stand-in written for this project (no registry serves this library): the snapshot of one path.
package org.gradle.internal.snapshot;

import org.gradle.internal.file.FileMetadata.AccessType;
import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

public abstract class FileSystemLocationSnapshot implements FileSystemSnapshot {
    private final String absolutePath;
    private final String name;
    private final AccessType accessType;

    protected FileSystemLocationSnapshot(String absolutePath, String name, AccessType accessType) {
        this.absolutePath = absolutePath;
        this.name = name;
        this.accessType = accessType;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getName() {
        return name;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public abstract FileType getType();

    /** The content hash; for a directory the hash of its children's names and hashes, for a missing path null. */
    public abstract HashCode getHash();
}
