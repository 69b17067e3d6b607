package com.torronix.develocity.artifactcache.obfuscated.paths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

public final class DirectoryEnsurer {

    /** Hands a directory that does not exist yet to the creator, then returns it. */
    public static Path ensure(Path directory, Consumer<Path> creator) {
        if (!Files.isDirectory(directory)) {
            creator.accept(directory);
        }
        return directory;
    }

    private DirectoryEnsurer() {}
}
