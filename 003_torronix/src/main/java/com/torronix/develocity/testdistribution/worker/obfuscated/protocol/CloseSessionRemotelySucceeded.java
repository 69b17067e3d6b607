package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "CloseSessionRemotelySucceeded", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class CloseSessionRemotelySucceeded
    implements ShutdownCommand {

  private CloseSessionRemotelySucceeded() {
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof CloseSessionRemotelySucceeded
        && equalsByValue((CloseSessionRemotelySucceeded) another);
  }

  private boolean equalsByValue(CloseSessionRemotelySucceeded another) {
    return true;
  }

  /**
   * Returns a constant hash code value.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    return 364797085;
  }

  /**
   * Prints the immutable value {@code CloseSessionRemotelySucceeded}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "CloseSessionRemotelySucceeded{}";
  }

  private static final CloseSessionRemotelySucceeded INSTANCE = validate(new CloseSessionRemotelySucceeded());

  /**
   * Returns an instance of {@code CloseSessionRemotelySucceeded}.
   * @return An immutable instance of CloseSessionRemotelySucceeded
   */
  public static ShutdownCommand of() {
    return INSTANCE;
  }

  private static CloseSessionRemotelySucceeded validate(CloseSessionRemotelySucceeded instance) {
    if (INSTANCE != null && INSTANCE.equalsByValue(instance)) {
      return INSTANCE;
    }
    return instance;
  }

  /**
   * Returns an immutable {@code CloseSessionRemotelySucceeded} for a {@link ShutdownCommand} value.
   * If an instance is already of this class, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ShutdownCommand instance
   */
  public static ShutdownCommand copyOf(ShutdownCommand instance) {
    if (instance instanceof CloseSessionRemotelySucceeded) {
      return (CloseSessionRemotelySucceeded) instance;
    }
    return CloseSessionRemotelySucceeded.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link CloseSessionRemotelySucceeded CloseSessionRemotelySucceeded}.
   * <pre>
   * CloseSessionRemotelySucceeded.builder()
   *    .build();
   * </pre>
   * @return A new CloseSessionRemotelySucceeded builder
   */
  public static CloseSessionRemotelySucceeded.Builder builder() {
    return new CloseSessionRemotelySucceeded.Builder();
  }

  /**
   * Builds instances of type {@link CloseSessionRemotelySucceeded CloseSessionRemotelySucceeded}.
   * Invoke the {@link #build()} method to obtain the immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "CloseSessionRemotelySucceeded", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a {@code ShutdownCommand} instance; the type has no attributes, so only a null check is made.
     * @param instance The instance to accept
     * @return {@code this} builder for use in a chained invocation
     */
    public final CloseSessionRemotelySucceeded.Builder from(ShutdownCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link CloseSessionRemotelySucceeded CloseSessionRemotelySucceeded} instance.
     * @return An immutable instance of CloseSessionRemotelySucceeded
     */
    public ShutdownCommand build() {
      return CloseSessionRemotelySucceeded.of();
    }
  }
}
