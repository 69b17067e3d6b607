/*
 * Timed test message marking the start of a test, carrying its TestInfo and the ID of the thread
 * it runs on.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface TestStartedEvent extends TimedTestId, TestMessage {

  Class<? extends TestStartedEvent> TYPE = ImmutableTestStartedEvent.class;

  int DEFAULT_THREAD_ID = 0;

  static TestStartedEvent create(Instant instant, TestId testId, TestInfo testInfo, long threadId) {
    // The generated factory expects the test ID before the instant, hence the reordering.
    return ImmutableTestStartedEvent.of(testId, instant, testInfo, threadId);
  }

  @Override
  Instant getInstant();

  TestInfo getTestInfo();

  long getThreadId();

}
