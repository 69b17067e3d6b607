package com.torronix.develocity.artifactcache.obfuscated.logging;

import java.io.PrintStream;

/**
 * Writes the tool's messages to the console. Messages are format strings, filled only when
 * arguments are given. Debug and verbose messages appear only with --verbose; warnings and errors
 * go to the error stream.
 */
public class ConsoleLogger {

    private final PrintStream out;
    private final PrintStream err;
    private final boolean verboseEnabled;

    public ConsoleLogger(PrintStream out, PrintStream err, boolean verboseEnabled) {
        this.out = out;
        this.err = err;
        this.verboseEnabled = verboseEnabled;
    }

    /** A logger that writes nothing. */
    public static ConsoleLogger quiet() {
        PrintStream nowhere = new PrintStream(java.io.OutputStream.nullOutputStream());
        return new ConsoleLogger(nowhere, nowhere, false);
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : message.formatted(args);
    }

    public void debug(String message, Object... args) {
        if (verboseEnabled) {
            out.println(format(message, args));
        }
    }

    public void verbose(String message, Object... args) {
        debug(message, args);
    }

    public void info(String message, Object... args) {
        out.println(format(message, args));
    }

    public void lifecycle(String message, Object... args) {
        info(message, args);
    }

    public void notice(String message, Object... args) {
        info(message, args);
    }

    public void printf(String message, Object... args) {
        info(message, args);
    }

    public void log(String message) {
        info(message);
    }

    public void println(String message) {
        out.println(message);
    }

    /** Writes machine-readable output, such as the metrics JSON, as it is. */
    public void output(String message) {
        out.println(message);
    }

    public void warn(String message, Object... args) {
        err.println("WARNING: " + format(message, args));
    }

    public void error(String message, Object... args) {
        err.println("ERROR: " + format(message, args));
    }

    public void error(String message, Throwable cause) {
        errorWithCause(message, cause);
    }

    /** The stack trace is shown only with --verbose. */
    public void errorWithCause(String message, Throwable cause) {
        err.println("ERROR: " + message + ": " + cause);
        if (verboseEnabled) {
            cause.printStackTrace(err);
        }
    }
}
