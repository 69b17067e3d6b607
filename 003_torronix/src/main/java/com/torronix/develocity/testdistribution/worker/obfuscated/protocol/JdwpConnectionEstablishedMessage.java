package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "JdwpConnectionEstablishedMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class JdwpConnectionEstablishedMessage
    implements StopCommand {

  private JdwpConnectionEstablishedMessage() {
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof JdwpConnectionEstablishedMessage
        && equalsByValue((JdwpConnectionEstablishedMessage) another);
  }

  private boolean equalsByValue(JdwpConnectionEstablishedMessage another) {
    return true;
  }

  /**
   * Returns a constant hash code value.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    return 1344987729;
  }

  /**
   * Prints the immutable value {@code JdwpConnectionEstablishedMessage}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "JdwpConnectionEstablishedMessage{}";
  }

  private static final JdwpConnectionEstablishedMessage INSTANCE = validate(new JdwpConnectionEstablishedMessage());

  /**
   * Returns an instance of {@code JdwpConnectionEstablishedMessage}.
   * @return An immutable instance of JdwpConnectionEstablishedMessage
   */
  public static StopCommand of() {
    return INSTANCE;
  }

  private static JdwpConnectionEstablishedMessage validate(JdwpConnectionEstablishedMessage instance) {
    if (INSTANCE != null && INSTANCE.equalsByValue(instance)) {
      return INSTANCE;
    }
    return instance;
  }

  /**
   * Returns an immutable {@code JdwpConnectionEstablishedMessage} for a {@link StopCommand} value.
   * If an instance is already of this class, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable StopCommand instance
   */
  public static StopCommand copyOf(StopCommand instance) {
    if (instance instanceof JdwpConnectionEstablishedMessage) {
      return (JdwpConnectionEstablishedMessage) instance;
    }
    return JdwpConnectionEstablishedMessage.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link JdwpConnectionEstablishedMessage JdwpConnectionEstablishedMessage}.
   * <pre>
   * JdwpConnectionEstablishedMessage.builder()
   *    .build();
   * </pre>
   * @return A new JdwpConnectionEstablishedMessage builder
   */
  public static JdwpConnectionEstablishedMessage.Builder builder() {
    return new JdwpConnectionEstablishedMessage.Builder();
  }

  /**
   * Builds instances of type {@link JdwpConnectionEstablishedMessage JdwpConnectionEstablishedMessage}.
   * Invoke the {@link #build()} method to obtain the immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "JdwpConnectionEstablishedMessage", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a {@code StopCommand} instance; the type has no attributes, so only a null check is made.
     * @param instance The instance to accept
     * @return {@code this} builder for use in a chained invocation
     */
    public final JdwpConnectionEstablishedMessage.Builder from(StopCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link JdwpConnectionEstablishedMessage JdwpConnectionEstablishedMessage} instance.
     * @return An immutable instance of JdwpConnectionEstablishedMessage
     */
    public StopCommand build() {
      return JdwpConnectionEstablishedMessage.of();
    }
  }
}
