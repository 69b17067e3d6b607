// Stand-in written for this project (no registry serves this library): a cache service failed.
package org.gradle.caching;

public class BuildCacheException extends RuntimeException {
    public BuildCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
