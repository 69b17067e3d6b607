/*
 * Callbacks for a file-system observer: onStart and onStop receive the observer, and the other six
 * methods receive the created, changed or deleted file or directory.
 */
package com.torronix.develocity.testdistribution.worker.internal.dep.org.apache.commons.io.monitor;

import java.io.File;

public interface FileAlterationListener {

    void onStart(FileAlterationObserver observer);

    void onDirectoryCreate(File directory);

    void onDirectoryChange(File directory);

    void onDirectoryDelete(File directory);

    void onFileCreate(File file);

    void onFileChange(File file);

    void onFileDelete(File file);

    void onStop(FileAlterationObserver observer);
}
