/*
 * Deletes a path and, for a directory, everything below it, letting any IOException from the walk
 * escape to the caller.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.file;

import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class FileDeleter {

    public static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException exc) throws IOException {
                    // A non-null exc means iterating this directory failed; rethrowing aborts the
                    // walk instead of trying to delete a directory that may still hold entries.
                    if (exc == null) {
                        Files.delete(dir);
                        return FileVisitResult.CONTINUE;
                    } else {
                        throw exc;
                    }
                }
            });
        } else {
            // Non-directories are removed here; a path that does not exist is not an error.
            Files.deleteIfExists(path);
        }
    }

}
