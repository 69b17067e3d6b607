// Stand-in written for this project (no registry serves this library): finds the paths at one depth below a directory.
package org.gradle.cache.internal;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class SingleDepthFilesFinder {
    private final int depth;

    public SingleDepthFilesFinder(int depth) {
        this.depth = depth;
    }

    public List<File> find(File baseDir, FileFilter filter) throws IOException {
        Path base = baseDir.toPath();
        try (Stream<Path> paths = Files.walk(base, depth)) {
            return paths.filter(path -> path.getNameCount() - base.getNameCount() == depth)
                .map(Path::toFile)
                .filter(filter::accept)
                .toList();
        }
    }
}
