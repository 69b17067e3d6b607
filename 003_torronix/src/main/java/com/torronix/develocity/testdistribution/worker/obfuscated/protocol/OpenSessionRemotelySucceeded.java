package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "OpenSessionRemotelySucceeded", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class OpenSessionRemotelySucceeded
    implements DisposeCommand {

  private OpenSessionRemotelySucceeded() {
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof OpenSessionRemotelySucceeded
        && equalsByValue((OpenSessionRemotelySucceeded) another);
  }

  private boolean equalsByValue(OpenSessionRemotelySucceeded another) {
    return true;
  }

  /**
   * Returns a constant hash code value.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    return 929640211;
  }

  /**
   * Prints the immutable value {@code OpenSessionRemotelySucceeded}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "OpenSessionRemotelySucceeded{}";
  }

  private static final OpenSessionRemotelySucceeded INSTANCE = validate(new OpenSessionRemotelySucceeded());

  /**
   * Returns an instance of {@code OpenSessionRemotelySucceeded}.
   * @return An immutable instance of OpenSessionRemotelySucceeded
   */
  public static DisposeCommand of() {
    return INSTANCE;
  }

  private static OpenSessionRemotelySucceeded validate(OpenSessionRemotelySucceeded instance) {
    if (INSTANCE != null && INSTANCE.equalsByValue(instance)) {
      return INSTANCE;
    }
    return instance;
  }

  /**
   * Returns an immutable {@code OpenSessionRemotelySucceeded} for a {@link DisposeCommand} value.
   * If an instance is already of this class, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable DisposeCommand instance
   */
  public static DisposeCommand copyOf(DisposeCommand instance) {
    if (instance instanceof OpenSessionRemotelySucceeded) {
      return (OpenSessionRemotelySucceeded) instance;
    }
    return OpenSessionRemotelySucceeded.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link OpenSessionRemotelySucceeded OpenSessionRemotelySucceeded}.
   * <pre>
   * OpenSessionRemotelySucceeded.builder()
   *    .build();
   * </pre>
   * @return A new OpenSessionRemotelySucceeded builder
   */
  public static OpenSessionRemotelySucceeded.Builder builder() {
    return new OpenSessionRemotelySucceeded.Builder();
  }

  /**
   * Builds instances of type {@link OpenSessionRemotelySucceeded OpenSessionRemotelySucceeded}.
   * Invoke the {@link #build()} method to obtain the immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "OpenSessionRemotelySucceeded", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a {@code DisposeCommand} instance; the type has no attributes, so only a null check is made.
     * @param instance The instance to accept
     * @return {@code this} builder for use in a chained invocation
     */
    public final OpenSessionRemotelySucceeded.Builder from(DisposeCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link OpenSessionRemotelySucceeded OpenSessionRemotelySucceeded} instance.
     * @return An immutable instance of OpenSessionRemotelySucceeded
     */
    public DisposeCommand build() {
      return OpenSessionRemotelySucceeded.of();
    }
  }
}
