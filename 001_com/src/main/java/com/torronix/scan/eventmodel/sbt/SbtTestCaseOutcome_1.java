package com.torronix.scan.eventmodel.sbt;

/**
 * One constant for each sbt.testing.Status.
 */
public enum SbtTestCaseOutcome_1 {
    SUCCESS, ERROR, FAILURE, SKIPPED, IGNORED, CANCELED, PENDING
}
