/*
 * Logs a warning that an agent shutdown is being requested, then hands the reason to a callback
 * supplied at construction, which decides what actually happens.
 */
package com.torronix.enterprise.testdistribution.worker;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SevereErrorReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SevereErrorReporter.class);

    private final Consumer<String> severeErrorCallback;

    SevereErrorReporter(Consumer<String> whenSevereErrorOccurs) {
        severeErrorCallback = whenSevereErrorOccurs;
    }

    void reportSevereError(String reason) {
        LOGGER.warn("Requesting agent shutdown due to: {}", reason);
        severeErrorCallback.accept(reason);
    }
}
