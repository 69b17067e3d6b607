// Stand-in written for this project (no registry serves this library): keeps the access time as the file's
// modification time, so it needs no journal file of its own.
package org.gradle.internal.file.nio;

import java.io.File;

import org.gradle.internal.file.FileAccessTimeJournal;

public class ModificationTimeFileAccessTimeJournal implements FileAccessTimeJournal {

    @Override
    public void setLastAccessTime(File file, long millis) {
        file.setLastModified(millis);
    }

    @Override
    public long getLastAccessTime(File file) {
        return file.lastModified();
    }
}
