package com.torronix.scan.eventmodel.sbt.task;

/**
 * UNFINISHED: the task was still running, or never completed, when the build ended.
 */
public enum SbtTaskOutcome_1 {
    SUCCESS, FAILED, UNFINISHED
}
