package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@Generated(from = "ClientPath", generator = "Immutables")
@ParametersAreNonnullByDefault
@SuppressFBWarnings
@Immutable
final class ImmutableClientPath implements ClientPath {
  private final String path;
  private final @Nullable String relativePath;
  private final @Nullable String workspaceRootName;

  private ImmutableClientPath() {
    this.path = null;
    this.relativePath = null;
    this.workspaceRootName = null;
  }

  private ImmutableClientPath(String path, @Nullable String relativePath, @Nullable String workspaceRootName) {
    this.path = Objects.requireNonNull(path, "path");
    this.relativePath = relativePath;
    this.workspaceRootName = workspaceRootName;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public @Nullable String getRelativePath() {
    return relativePath;
  }

  @Override
  public @Nullable String getWorkspaceRootName() {
    return workspaceRootName;
  }

  @Override
  public boolean equals(@javax.annotation.Nullable Object another) {
    if (this == another) return true;
    return another instanceof ImmutableClientPath
        && equalsByValue((ImmutableClientPath) another);
  }

  private boolean equalsByValue(ImmutableClientPath another) {
    return path.equals(another.path)
        && Objects.equals(relativePath, another.relativePath)
        && Objects.equals(workspaceRootName, another.workspaceRootName);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + path.hashCode();
    h += (h << 5) + Objects.hashCode(relativePath);
    h += (h << 5) + Objects.hashCode(workspaceRootName);
    return h;
  }

  @Override
  public String toString() {
    return "ClientPath{"
        + "path=" + path
        + ", relativePath=" + relativePath
        + ", workspaceRootName=" + workspaceRootName
        + "}";
  }

  public static ClientPath of(String path, @Nullable String relativePath, @Nullable String workspaceRootName) {
    return new ImmutableClientPath(path, relativePath, workspaceRootName);
  }
}
