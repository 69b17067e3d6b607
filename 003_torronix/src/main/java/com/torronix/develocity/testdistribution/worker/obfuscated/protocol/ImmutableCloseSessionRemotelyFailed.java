package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure2;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(from = "CloseSessionRemotelyFailed", generator = "Immutables")
@ParametersAreNonnullByDefault
@SuppressFBWarnings
@Immutable
final class ImmutableCloseSessionRemotelyFailed implements CloseSessionRemotelyFailed {
  private final TestFailure2 failure;

  private ImmutableCloseSessionRemotelyFailed() {
    this.failure = null;
  }

  private ImmutableCloseSessionRemotelyFailed(TestFailure2 failure) {
    this.failure = Objects.requireNonNull(failure, "failure");
  }

  @Override
  public TestFailure2 getFailure() {
    return failure;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCloseSessionRemotelyFailed
        && equalsByValue((ImmutableCloseSessionRemotelyFailed) another);
  }

  private boolean equalsByValue(ImmutableCloseSessionRemotelyFailed another) {
    return failure.equals(another.failure);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + failure.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "CloseSessionRemotelyFailed{"
        + "failure=" + failure
        + "}";
  }

  public static CloseSessionRemotelyFailed of(TestFailure2 failure) {
    return new ImmutableCloseSessionRemotelyFailed(failure);
  }
}
