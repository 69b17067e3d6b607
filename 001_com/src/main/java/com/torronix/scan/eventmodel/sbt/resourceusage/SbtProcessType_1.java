package com.torronix.scan.eventmodel.sbt.resourceusage;

/**
 * SELF is the sbt process, DESCENDANT a process it started, OTHER any other process.
 */
public enum SbtProcessType_1 {
    SELF, DESCENDANT, OTHER
}
