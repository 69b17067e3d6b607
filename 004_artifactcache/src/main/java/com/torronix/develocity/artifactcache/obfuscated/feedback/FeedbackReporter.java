package com.torronix.develocity.artifactcache.obfuscated.feedback;

/**
 * Where background work reports what the user should see.
 */
public interface FeedbackReporter {

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void errorWithCause(String message, Throwable cause);

    void output(String message);

    /** A warning with its cause, whose text follows the message. */
    default void warn(String message, Throwable cause) {
        warn(message + ": " + cause);
    }
}
