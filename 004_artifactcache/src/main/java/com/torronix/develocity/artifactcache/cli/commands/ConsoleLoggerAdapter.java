/*
 * Lets code that reports through FeedbackReporter write to a ConsoleLogger by forwarding each call
 * to a logger method.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

class ConsoleLoggerAdapter implements FeedbackReporter {

    private final ConsoleLogger logger;

    ConsoleLoggerAdapter(ConsoleLogger logger) {
        this.logger = logger;
    }

    @Override
    public void debug(String message) {
        // Debug messages go to the logger's info level, so they appear wherever info output does.
        logger.info(message);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void errorWithCause(String message, Throwable t) {
        logger.errorWithCause(message, t);
    }

    @Override
    public void output(String message) {
        logger.output(message);
    }

}
