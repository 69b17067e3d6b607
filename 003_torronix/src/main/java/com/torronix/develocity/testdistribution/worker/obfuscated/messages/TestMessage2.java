package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

/**
 * Root of every message the worker, the build and the test JVM exchange.
 */
public interface TestMessage2 extends IncomingMessage {
}
