// Stand-in written for this project (no registry serves this library): the result of a store to a cache.
package org.gradle.caching.internal.operations;

public abstract class StoredResult {
    private final boolean stored;

    protected StoredResult(boolean stored) {
        this.stored = stored;
    }

    public boolean isStored() {
        return stored;
    }
}
