package com.torronix.scan.eventmodel.maven.executor;

/**
 * Only the type is named by the test events (compared by identity); no constant is used yet.
 */
public enum ExecutorRestriction {
}
