// Stand-in written for this project (no registry serves this library): the type, time and size of a path.
package org.gradle.internal.file;

public interface FileMetadata {
    FileType getType();

    long getLastModified();

    long getLength();

    AccessType getAccessType();

    enum AccessType {
        DIRECT, VIA_SYMLINK
    }
}
