package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "OpenSessionRemotelyFailed", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class OpenSessionRemotelyFailed
    implements SessionFailed {
  private final FailureDetails failure;

  private OpenSessionRemotelyFailed() {
    this.failure = null;
  }

  private OpenSessionRemotelyFailed(FailureDetails failure) {
    this.failure = Objects.requireNonNull(failure, "failure");
  }

  /**
   * @return The value of the {@code failure} attribute
   */
  @Override
  public FailureDetails getFailure() {
    return failure;
  }

  /**
   * This instance is equal to all instances of {@code OpenSessionRemotelyFailed}
   * that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof OpenSessionRemotelyFailed
        && equalsByValue((OpenSessionRemotelyFailed) another);
  }

  private boolean equalsByValue(OpenSessionRemotelyFailed another) {
    return failure.equals(another.failure);
  }

  /**
   * Computes a hash code from attributes: {@code failure}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + failure.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code OpenSessionRemotelyFailed} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "OpenSessionRemotelyFailed{"
        + "failure=" + failure
        + "}";
  }

  /**
   * Construct a new immutable {@code OpenSessionRemotelyFailed} instance.
   * @param failure The value for the {@code failure} attribute
   * @return An immutable OpenSessionRemotelyFailed instance
   */
  public static SessionFailed of(FailureDetails failure) {
    return new OpenSessionRemotelyFailed(failure);
  }
}
