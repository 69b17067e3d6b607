// Stand-in written for this project (no registry serves this library): plain file metadata values.
package org.gradle.internal.file.impl;

import org.gradle.internal.file.FileMetadata;
import org.gradle.internal.file.FileType;

public final class DefaultFileMetadata implements FileMetadata {
    private final FileType type;
    private final long lastModified;
    private final long length;
    private final AccessType accessType;

    private DefaultFileMetadata(FileType type, long lastModified, long length, AccessType accessType) {
        this.type = type;
        this.lastModified = lastModified;
        this.length = length;
        this.accessType = accessType;
    }

    public static FileMetadata file(long lastModified, long length, AccessType accessType) {
        return new DefaultFileMetadata(FileType.RegularFile, lastModified, length, accessType);
    }

    public static FileMetadata directory(AccessType accessType) {
        return new DefaultFileMetadata(FileType.Directory, 0, 0, accessType);
    }

    public static FileMetadata missing(AccessType accessType) {
        return new DefaultFileMetadata(FileType.Missing, 0, 0, accessType);
    }

    @Override
    public FileType getType() {
        return type;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public AccessType getAccessType() {
        return accessType;
    }
}
