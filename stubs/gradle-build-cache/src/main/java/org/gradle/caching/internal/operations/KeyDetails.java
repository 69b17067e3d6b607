// Stand-in written for this project (no registry serves this library): the details of an operation on one cache entry.
package org.gradle.caching.internal.operations;

public abstract class KeyDetails {
    private final String cacheKey;

    protected KeyDetails(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
