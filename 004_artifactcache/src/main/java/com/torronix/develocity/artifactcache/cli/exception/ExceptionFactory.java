package com.torronix.develocity.artifactcache.cli.exception;

/** Builds the exception that ends the command with a message for the user. */
public final class ExceptionFactory {

    public static CliException fromMessage(String message) {
        return CliException.of(message, null);
    }

    private ExceptionFactory() {}
}
