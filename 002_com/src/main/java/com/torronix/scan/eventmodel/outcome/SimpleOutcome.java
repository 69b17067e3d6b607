/*
 * Three outcomes, skipped, failed or success, without the cached case that ExecutionOutcome has.
 */
package com.torronix.scan.eventmodel.outcome;

public enum SimpleOutcome {

    SKIPPED,

    FAILED,

    SUCCESS
}
