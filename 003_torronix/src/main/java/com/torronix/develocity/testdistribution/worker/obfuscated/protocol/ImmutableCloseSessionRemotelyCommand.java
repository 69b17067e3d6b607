package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@Generated(from = "CloseSessionRemotelyCommand", generator = "Immutables")
@ParametersAreNonnullByDefault
@SuppressFBWarnings
@Immutable
final class ImmutableCloseSessionRemotelyCommand implements CloseSessionRemotelyCommand {

  private ImmutableCloseSessionRemotelyCommand() {}

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableCloseSessionRemotelyCommand
        && equalsByValue((ImmutableCloseSessionRemotelyCommand) another);
  }

  private boolean equalsByValue(ImmutableCloseSessionRemotelyCommand another) {
    return true;
  }

  @Override
  public int hashCode() {
    return 1651465415;
  }

  @Override
  public String toString() {
    return "CloseSessionRemotelyCommand{}";
  }

  private static final ImmutableCloseSessionRemotelyCommand INSTANCE = validate(new ImmutableCloseSessionRemotelyCommand());

  /**
   * Returns the shared singleton instance.
   */
  public static CloseSessionRemotelyCommand of() {
    return INSTANCE;
  }

  private static ImmutableCloseSessionRemotelyCommand validate(ImmutableCloseSessionRemotelyCommand instance) {
    return INSTANCE != null && INSTANCE.equalsByValue(instance) ? INSTANCE : instance;
  }

  public static CloseSessionRemotelyCommand copyOf(CloseSessionRemotelyCommand instance) {
    if (instance instanceof ImmutableCloseSessionRemotelyCommand) {
      return (ImmutableCloseSessionRemotelyCommand) instance;
    }
    return builder().from(instance).build();
  }

  /**
   * Creates a builder for {@link CloseSessionRemotelyCommand CloseSessionRemotelyCommand}.
   * @return A new CloseSessionRemotelyCommand builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builds instances of type {@link CloseSessionRemotelyCommand CloseSessionRemotelyCommand}.
   */
  @Generated(from = "CloseSessionRemotelyCommand", generator = "Immutables")
  @NotThreadSafe
  public static final class Builder {

    private Builder() {
      super();
    }

    public final Builder from(CloseSessionRemotelyCommand instance) {
      Objects.requireNonNull(instance, "instance");
      return this;
    }

    /**
     * Builds a new {@link CloseSessionRemotelyCommand CloseSessionRemotelyCommand}.
     * This instance is equal to the instance returned by {@link ImmutableCloseSessionRemotelyCommand#of() of()}.
     * @return An immutable instance of CloseSessionRemotelyCommand
     */
    public CloseSessionRemotelyCommand build() {
      return ImmutableCloseSessionRemotelyCommand.of();
    }
  }
}
