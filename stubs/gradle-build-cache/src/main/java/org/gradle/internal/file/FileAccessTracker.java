// Stand-in written for this project (no registry serves this library): records the use of a cached file.
package org.gradle.internal.file;

import java.io.File;

public interface FileAccessTracker {
    void markAccessed(File file);
}
