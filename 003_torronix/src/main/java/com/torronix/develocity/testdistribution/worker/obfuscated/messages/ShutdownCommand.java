package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import org.immutables.value.Value;

/**
 * Sent by the worker to the test JVM, which then exits.
 */
@Value.Immutable(singleton = true)
public interface ShutdownCommand extends TestMessage {
  Class<? extends ShutdownCommand> TYPE = ImmutableShutdownCommand.class;

  static ShutdownCommand create() {
    return ImmutableShutdownCommand.of();
  }
}
