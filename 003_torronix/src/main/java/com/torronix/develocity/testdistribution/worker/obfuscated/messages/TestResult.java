/*
 * A test's status and optional failure details. SUCCESSFUL, ABORTED and FAILED must keep JUnit's
 * status names, because the launcher maps statuses by name.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface TestResult {
  Class<? extends TestResult> TYPE = ImmutableTestResult.class;

  enum Status {
    SUCCESSFUL, FAILED, ABORTED, SKIPPED
  }

  static TestResult create(Status status, @Nullable FailureDetails failure) {
    return ImmutableTestResult.of(status, failure);
  }

  Status getStatus();

  @Nullable
  FailureDetails getFailure();
}
