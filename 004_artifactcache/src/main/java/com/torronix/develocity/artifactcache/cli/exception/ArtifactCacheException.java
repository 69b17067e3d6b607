package com.torronix.develocity.artifactcache.cli.exception;

/** A failure of a cache operation, shown to the user by its message. */
public class ArtifactCacheException extends RuntimeException {

    public ArtifactCacheException(String message) {
        super(message);
    }

    public ArtifactCacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Runs the action and rethrows a checked failure wrapped in this exception. */
    public static void runUnchecked(ThrowingRunnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ArtifactCacheException(e.getMessage(), e);
        }
    }
}
