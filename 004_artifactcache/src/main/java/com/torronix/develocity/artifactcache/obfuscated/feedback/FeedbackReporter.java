package com.torronix.develocity.artifactcache.obfuscated.feedback;

/**
 * Where background work reports what the user should see.
 */
@FunctionalInterface
public interface FeedbackReporter {

    void warn(String message, Throwable cause);
}
