// Stand-in written for this project (no registry serves this library): how a cache is locked.
package org.gradle.cache;

public interface LockOptions {
    FileLockManager.LockMode getMode();
}
