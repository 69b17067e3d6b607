package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.time.Instant;

/**
 * Event annotated with test ID and moment of time.
 */
public interface TimedTestId {

  TestId getTestId();

  /**
   * The moment that belongs to the test named by getTestId.
   */
  Instant getInstant();

}
