// Stand-in written for this project (no registry serves this library): remembers when cache entries were last used.
package org.gradle.internal.file;

import java.io.File;

public interface FileAccessTimeJournal {
    void setLastAccessTime(File file, long millis);

    long getLastAccessTime(File file);
}
