// Stand-in written for this project (no registry serves this library): the snapshot of a path that does not exist.
package org.gradle.internal.snapshot;

import java.io.File;

import org.gradle.internal.file.FileMetadata.AccessType;
import org.gradle.internal.file.FileType;
import org.gradle.internal.hash.HashCode;

public class MissingFileSnapshot extends FileSystemLocationSnapshot {

    public MissingFileSnapshot(String absolutePath, AccessType accessType) {
        super(absolutePath, new File(absolutePath).getName(), accessType);
    }

    @Override
    public FileType getType() {
        return FileType.Missing;
    }

    @Override
    public HashCode getHash() {
        return null;
    }
}
