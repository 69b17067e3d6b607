// Stand-in written for this project (no registry serves this library): the snapshot of a directory and all below it.
package org.gradle.internal.snapshot;

import java.util.List;

import org.gradle.internal.file.FileMetadata.AccessType;
import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

public class DirectorySnapshot extends FileSystemLocationSnapshot {
    private final HashCode hash;
    private final List<FileSystemLocationSnapshot> children;

    public DirectorySnapshot(String absolutePath, String name, AccessType accessType, HashCode hash, List<FileSystemLocationSnapshot> children) {
        super(absolutePath, name, accessType);
        this.hash = hash;
        this.children = List.copyOf(children);
    }

    @Override
    public FileType getType() {
        return FileType.Directory;
    }

    @Override
    public HashCode getHash() {
        return hash;
    }

    /** Sorted by name. */
    public List<FileSystemLocationSnapshot> getChildren() {
        return children;
    }
}
