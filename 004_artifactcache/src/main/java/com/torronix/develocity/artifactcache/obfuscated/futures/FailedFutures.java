/*
 * Returns a CompletableFuture that has already failed, typed for whatever the caller expects.
 */
package com.torronix.develocity.artifactcache.obfuscated.futures;

import java.util.concurrent.CompletableFuture;

public final class FailedFutures {

    public static <T> CompletableFuture<T> failed(Throwable failure) {
        return CompletableFuture.failedFuture(failure);
    }

    private FailedFutures() {}
}
