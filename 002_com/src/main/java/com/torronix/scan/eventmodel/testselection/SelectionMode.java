/*
 * The mode values that TestSelectionStartedWithMode records alongside a goal execution id.
 */
package com.torronix.scan.eventmodel.testselection;

public enum SelectionMode {
    RELEVANT_TESTS,
    REMAINING_TESTS
}
