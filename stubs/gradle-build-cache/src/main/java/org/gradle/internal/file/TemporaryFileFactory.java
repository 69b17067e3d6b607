// Stand-in written for this project (no registry serves this library): where the build cache puts the archives it
// packs and downloads; the plugin hands in its own implementation.
package org.gradle.internal.file;

import java.io.File;

public interface TemporaryFileFactory {
    File createTemporaryFile(String prefix, String suffix);
}
