// Stand-in written for this project (no registry serves this library): reads file metadata through java.nio.
package org.gradle.internal.file.nio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.gradle.internal.file.FileMetadata;
import org.gradle.internal.file.FileMetadata.AccessType;
import org.gradle.internal.file.impl.DefaultFileMetadata;

public class NioFileMetadataAccessor {

    /** Symbolic links are followed; the result then says VIA_SYMLINK. A broken link is missing. */
    public FileMetadata stat(File file) {
        Path path = file.toPath();
        try {
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            AccessType accessType = AccessType.DIRECT;
            if (attributes.isSymbolicLink()) {
                accessType = AccessType.VIA_SYMLINK;
                try {
                    attributes = Files.readAttributes(path, BasicFileAttributes.class);
                } catch (NoSuchFileException e) {
                    return DefaultFileMetadata.missing(accessType);
                }
            }
            if (attributes.isDirectory()) {
                return DefaultFileMetadata.directory(accessType);
            }
            return DefaultFileMetadata.file(attributes.lastModifiedTime().toMillis(), attributes.size(), accessType);
        } catch (NoSuchFileException e) {
            return DefaultFileMetadata.missing(AccessType.DIRECT);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read metadata of " + file, e);
        }
    }
}
