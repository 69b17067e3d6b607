package com.torronix.scan.eventmodel.maven.test;

/**
 * Only the type is named by the test events (compared by identity); no constant is used yet.
 */
public enum TestType {
}
