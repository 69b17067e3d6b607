package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link ForkRejected}.
 * <p>
 * Use the static factory method to create immutable instances:
 * {@code WorkerShutdownMessage.of()}.
 * @see ForkRejected
 */
@ParametersAreNonnullByDefault
@Generated(from = "WorkerShutdownMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class WorkerShutdownMessage implements ForkRejected {
  private final String reason;

  private WorkerShutdownMessage() {
    this.reason = null;
  }

  private WorkerShutdownMessage(String reason) {
    this.reason = Objects.requireNonNull(reason, "reason");
  }

  @Override
  public String getReason() {
    return reason;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof WorkerShutdownMessage
        && equalsByValue((WorkerShutdownMessage) another);
  }

  private boolean equalsByValue(WorkerShutdownMessage another) {
    return reason.equals(another.reason);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + reason.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "WorkerShutdownMessage{"
        + "reason=" + reason
        + "}";
  }

  /**
   * Creates an immutable instance of {@link ForkRejected}.
   * @param reason The value for {@code reason}
   * @return An immutable WorkerShutdownMessage instance
   */
  public static ForkRejected of(String reason) {
    return new WorkerShutdownMessage(reason);
  }
}
