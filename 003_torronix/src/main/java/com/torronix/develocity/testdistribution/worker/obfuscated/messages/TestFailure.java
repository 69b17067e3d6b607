/*
 * Test message carrying FailureDetails and a recoverable flag; recoverableFailure sets the flag to
 * true and unrecoverableFailure sets it to false.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import org.immutables.value.Value;

@Value.Immutable
public interface TestFailure extends TestMessage {

  Class<? extends TestFailure> TYPE = ImmutableTestFailure.class;

  static TestFailure recoverableFailure(FailureDetails failure) {
    return ImmutableTestFailure.of(failure, true);
  }

  static TestFailure unrecoverableFailure(FailureDetails failure) {
    return ImmutableTestFailure.of(failure, false);
  }

  FailureDetails getFailure();

  boolean isRecoverableFailure();

}
