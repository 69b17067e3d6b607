/*
 * Strips one layer of CompletionException or ExecutionException to reach the cause. Other
 * throwables, and wrappers with no cause, come back unchanged, and nested wrappers are not
 * unwrapped further.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.concurrent;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public class ThrowableUnwrapper {

    public static Throwable unwrap(Throwable throwable) {
        return isWrapper(throwable) && throwable.getCause() != null ? throwable.getCause() : throwable;
    }

    private static boolean isWrapper(Throwable throwable) {
        return throwable instanceof CompletionException || throwable instanceof ExecutionException;
    }

}
