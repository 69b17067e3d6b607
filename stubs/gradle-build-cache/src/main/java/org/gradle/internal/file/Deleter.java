// Stand-in written for this project (no registry serves this library): removes the previous content of an output
// before a cache entry is unpacked into it; the plugin hands in its own implementation.
package org.gradle.internal.file;

import java.io.File;
import java.io.IOException;

public interface Deleter {
    /** Deletes the file or the directory with all it holds; false when there was nothing to delete. */
    boolean deleteRecursively(File target) throws IOException;
}
