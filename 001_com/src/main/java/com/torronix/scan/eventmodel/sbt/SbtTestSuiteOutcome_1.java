package com.torronix.scan.eventmodel.sbt;

/**
 * One constant for each sbt.TestResult.
 */
public enum SbtTestSuiteOutcome_1 {
    PASSED, FAILED, ERROR
}
