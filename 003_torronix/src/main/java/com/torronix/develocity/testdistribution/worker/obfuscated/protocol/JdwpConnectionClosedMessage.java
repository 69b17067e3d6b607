package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "JdwpConnectionClosedMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class JdwpConnectionClosedMessage
    implements ReadyCommand {

  private JdwpConnectionClosedMessage() {
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof JdwpConnectionClosedMessage
        && equalsByValue((JdwpConnectionClosedMessage) another);
  }

  private boolean equalsByValue(JdwpConnectionClosedMessage another) {
    return true;
  }

  /**
   * Returns a constant hash code value.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    return -253490601;
  }

  /**
   * Prints the immutable value {@code JdwpConnectionClosedMessage}.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "JdwpConnectionClosedMessage{}";
  }

  private static final JdwpConnectionClosedMessage INSTANCE = validate(new JdwpConnectionClosedMessage());

  /**
   * Returns an instance of {@code JdwpConnectionClosedMessage}.
   * @return An immutable instance of JdwpConnectionClosedMessage
   */
  public static ReadyCommand of() {
    return INSTANCE;
  }

  private static JdwpConnectionClosedMessage validate(JdwpConnectionClosedMessage instance) {
    if (INSTANCE != null && INSTANCE.equalsByValue(instance)) {
      return INSTANCE;
    }
    return instance;
  }

  /**
   * Returns an immutable {@code JdwpConnectionClosedMessage} for a {@link ReadyCommand} value.
   * If an instance is already of this class, it is returned as is.
   * @param instance The instance to copy
   * @return A copied immutable ReadyCommand instance
   */
  public static ReadyCommand copyOf(ReadyCommand instance) {
    if (instance instanceof JdwpConnectionClosedMessage) {
      return (JdwpConnectionClosedMessage) instance;
    }
    return JdwpConnectionClosedMessage.builder()
        .from(instance)
        .build();
  }

  /**
   * Creates a builder for {@link JdwpConnectionClosedMessage JdwpConnectionClosedMessage}.
   * <pre>
   * JdwpConnectionClosedMessage.builder()
   *    .build();
   * </pre>
   * @return A new JdwpConnectionClosedMessage builder
   */
  public static JdwpConnectionClosedMessage.Builder builder() {
    return new JdwpConnectionClosedMessage.Builder();
  }

  /**
   * Builds instances of type {@link JdwpConnectionClosedMessage JdwpConnectionClosedMessage}.
   * Invoke the {@link #build()} method to obtain the immutable instance.
   * <p><em>{@code Builder} is not thread-safe and generally should not be stored in a field or collection,
   * but instead used immediately to create instances.</em>
   */
  @Generated(from = "JdwpConnectionClosedMessage", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
    }

    /**
     * Accepts a {@code ReadyCommand} instance; the type has no attributes, so only a null check is made.
     * @param instance The instance to accept
     * @return {@code this} builder for use in a chained invocation
     */
    public final JdwpConnectionClosedMessage.Builder from(ReadyCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Returns the shared {@link JdwpConnectionClosedMessage JdwpConnectionClosedMessage} instance.
     * @return An immutable instance of JdwpConnectionClosedMessage
     */
    public ReadyCommand build() {
      return JdwpConnectionClosedMessage.of();
    }
  }
}
