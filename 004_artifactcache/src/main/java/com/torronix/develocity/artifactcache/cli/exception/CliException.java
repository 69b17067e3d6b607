package com.torronix.develocity.artifactcache.cli.exception;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

/** Ends the command with the message shown to the user, without a stack trace. */
public class CliException extends RuntimeException {

    private CliException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }

    public static CliException of(String message, @Nullable Throwable cause) {
        return new CliException(message, cause);
    }
}
