/*
 * Timed test message that records the TestResult of one test ID at a given instant.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.time.Instant;

import org.immutables.value.Value;

@Value.Immutable
public interface TestResultEvent extends TimedTestId, TestMessage {

  Class<? extends TestResultEvent> TYPE = ImmutableTestResultEvent.class;

  static TestResultEvent create(Instant instant, TestId testId, TestResult testResult) {
    // The generated factory takes the test ID before the instant, so the arguments are reordered
    // here.
    return ImmutableTestResultEvent.of(testId, instant, testResult);
  }

  @Override
  Instant getInstant();

  TestResult getTestResult();
}
