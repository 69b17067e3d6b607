package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link WorkspaceRoot}.
 * <p>
 * Use the static factory method to create immutable instances:
 * {@code RemoteWorkspaceRoot.of()}.
 * @see WorkspaceRoot
 */
@ParametersAreNonnullByDefault
@Generated(from = "RemoteWorkspaceRoot", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RemoteWorkspaceRoot implements WorkspaceRoot {
  private final String name;
  private final String path;

  private RemoteWorkspaceRoot() {
    this.name = null;
    this.path = null;
  }

  private RemoteWorkspaceRoot(String name, String path) {
    this.name = Objects.requireNonNull(name, "name");
    this.path = Objects.requireNonNull(path, "path");
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof RemoteWorkspaceRoot
        && equalsByValue((RemoteWorkspaceRoot) another);
  }

  private boolean equalsByValue(RemoteWorkspaceRoot another) {
    return name.equals(another.name)
        && path.equals(another.path);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + name.hashCode();
    h += (h << 5) + path.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "RemoteWorkspaceRoot{"
        + "name=" + name
        + ", path=" + path
        + "}";
  }

  /**
   * Creates an immutable instance of {@link WorkspaceRoot}.
   * @param name The value for {@code name}
   * @param path The value for {@code path}
   * @return An immutable RemoteWorkspaceRoot instance
   */
  public static WorkspaceRoot of(String name, String path) {
    return new RemoteWorkspaceRoot(name, path);
  }
}
