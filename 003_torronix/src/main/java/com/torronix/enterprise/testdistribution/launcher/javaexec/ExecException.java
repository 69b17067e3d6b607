package com.torronix.enterprise.testdistribution.launcher.javaexec;

/**
 * Launching, running or stopping a forked JVM failed.
 */
public class ExecException extends RuntimeException {
    public ExecException(String message) {
        super(message);
    }

    public ExecException(String message, Throwable cause) {
        super(message, cause);
    }
}
