package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

/**
 * Message sent during test execution.
 */
public interface TestMessage extends TestMessage2 {
}
