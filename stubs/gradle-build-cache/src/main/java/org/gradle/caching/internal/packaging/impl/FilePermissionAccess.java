// Stand-in written for this project (no registry serves this library): reads and sets Unix file modes (the nine permission bits); the
// plugin hands in its own implementation.
package org.gradle.caching.internal.packaging.impl;

import java.io.File;
import java.io.IOException;

public interface FilePermissionAccess {
    int getUnixMode(File file) throws IOException;

    void chmod(File file, int mode) throws IOException;
}
