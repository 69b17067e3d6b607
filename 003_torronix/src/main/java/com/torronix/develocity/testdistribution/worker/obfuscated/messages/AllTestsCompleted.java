package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import org.immutables.value.Value;

/**
 * The test JVM's last message for a partition that ran to its end.
 */
@Value.Immutable
public interface AllTestsCompleted extends TestMessage {
  Class<? extends AllTestsCompleted> TYPE = ImmutableAllTestsCompleted.class;

  static AllTestsCompleted create(boolean passed, int retries) {
    return ImmutableAllTestsCompleted.of(passed, retries);
  }

  boolean isPassed();

  int getRetries();
}
