// Stand-in written for this project (no registry serves this library): loading or storing an entry failed.
package org.gradle.caching.internal.controller;

public class BuildCacheOperationException extends RuntimeException {
    public BuildCacheOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
