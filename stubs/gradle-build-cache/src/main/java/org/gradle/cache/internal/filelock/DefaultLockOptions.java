// Stand-in written for this project (no registry serves this library): lock options holding the mode.
package org.gradle.cache.internal.filelock;

import org.gradle.cache.FileLockManager.LockMode;
import org.gradle.cache.LockOptions;

public final class DefaultLockOptions implements LockOptions {
    private final LockMode mode;

    private DefaultLockOptions(LockMode mode) {
        this.mode = mode;
    }

    public static DefaultLockOptions mode(LockMode mode) {
        return new DefaultLockOptions(mode);
    }

    @Override
    public LockMode getMode() {
        return mode;
    }
}
