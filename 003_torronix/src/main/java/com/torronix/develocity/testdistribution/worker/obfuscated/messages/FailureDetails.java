/*
 * Immutable failure record that wraps a TestFailure2 with an optional trimmed stack trace,
 * optional expected and actual assertion values, and a list of nested FailureDetails causes. The
 * shorter create overloads chain down to the five-argument form, filling each missing part with
 * null and the causes with an empty list.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface FailureDetails {

  Class<? extends FailureDetails> TYPE = ImmutableFailureDetails.class;

  /**
   * Converts the throwable through TestFailure2.from, so the result has no trimmed trace, no
   * assertion values and no causes.
   */
  static FailureDetails from(Throwable throwable) {
    return create(TestFailure2.from(throwable));
  }

  static FailureDetails create(TestFailure2 throwable) {
    return create(throwable, null);
  }

  static FailureDetails create(TestFailure2 throwable, @Nullable TrimmedStackTraceValue trimmedStackTrace) {
    return create(throwable, trimmedStackTrace, null, null, Collections.emptyList());
  }

  static FailureDetails create(TestFailure2 throwable,
      @Nullable TrimmedStackTraceValue trimmedStackTrace,
      @Nullable AssertionValue expectedValue,
      @Nullable AssertionValue actualValue,
      List<FailureDetails> causes) {
    return ImmutableFailureDetails.of(throwable, trimmedStackTrace, expectedValue, actualValue, causes);
  }

  TestFailure2 getThrowable();

  @Nullable
  TrimmedStackTraceValue getTrimmedStackTrace();

  @Nullable
  AssertionValue getExpectedValue();

  @Nullable
  AssertionValue getActualValue();

  List<FailureDetails> getCauses();
}
