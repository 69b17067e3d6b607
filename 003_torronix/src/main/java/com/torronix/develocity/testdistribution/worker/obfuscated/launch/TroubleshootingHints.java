/*
 * Picks an extra line pointing to troubleshooting documentation for two recognised failures: a
 * forked JVM that exited unexpectedly, and a fork whose program could not be run. Every other
 * failure gets an empty string, which leaves the headline unchanged. The exit check is made first.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;

import java.io.IOException;

public class TroubleshootingHints {
    static String troubleshootingHint(String description, String stdOut, String stdErr, Throwable failure) {
        if (isExitFailure(failure)) {
            return String.format(
                "%n" +
                    "For potential reasons why the test JVM exited, check the troubleshooting section at %s.",
                "https://docs.example/help/test-distribution-troubleshooting");
        } else if (isForkFailure(description, failure)) {
            return String.format(
                "%n" +
                    "For potential reasons why the test JVM could not be started, check the troubleshooting section at %s",
                "https://docs.example/help/test-distribution-troubleshooting");
        }
        return "";
    }

    private static boolean isExitFailure(Throwable failure) {
        // Matching is done on the message text, so an ExecException whose message lacks this
        // phrase gets no exit hint.
        return failure instanceof ExecException && failure.getMessage().contains("Forked test JVM terminated unexpectedly with exit value");
    }

    private static boolean isForkFailure(String description, Throwable failure) {
        // Applies only under the exact description that start uses, and only to an IOException
        // whose message contains both phrases.
        return description.equals("Failed to fork test JVM") &&
            failure instanceof IOException &&
            failure.getMessage().contains("Cannot run program") &&
            failure.getMessage().contains("spawn");
    }
}
