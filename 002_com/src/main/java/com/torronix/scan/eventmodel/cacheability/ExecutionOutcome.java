/*
 * Execution outcomes; unlike SimpleOutcome, it adds FROM_CACHE beside skipped, failed and success.
 */
package com.torronix.scan.eventmodel.cacheability;

public enum ExecutionOutcome {
    SKIPPED,
    FAILED,
    SUCCESS,
    FROM_CACHE
}
