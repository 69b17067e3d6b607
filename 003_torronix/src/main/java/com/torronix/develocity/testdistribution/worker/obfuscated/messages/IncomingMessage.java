package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

/**
 * Any message a worker receives.
 */
public interface IncomingMessage {
}
