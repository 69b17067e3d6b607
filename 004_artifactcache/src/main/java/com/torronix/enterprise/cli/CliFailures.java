package com.torronix.enterprise.cli;

import com.torronix.develocity.artifactcache.cli.exception.CliException;

/** Ends a command whose options failed validation, with the validation message. */
public final class CliFailures {

    public static void report(String message) {
        throw CliException.of(message, null);
    }

    private CliFailures() {}
}
