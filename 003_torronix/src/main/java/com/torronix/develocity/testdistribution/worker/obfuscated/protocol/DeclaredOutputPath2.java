package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "DeclaredOutputPath", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class DeclaredOutputPath2
    implements DeclaredOutputPath {
  private final ClientPath clientPath;
  private final boolean isDirectory;
  private final @Nullable DeclaredOutputPath ancestor;
  private final @Nullable String ancestorRelativePath;

  private DeclaredOutputPath2() {
    this.clientPath = null;
    this.isDirectory = false;
    this.ancestor = null;
    this.ancestorRelativePath = null;
  }

  private DeclaredOutputPath2(
      ClientPath clientPath,
      boolean isDirectory,
      @Nullable DeclaredOutputPath ancestor,
      @Nullable String ancestorRelativePath) {
    this.clientPath = Objects.requireNonNull(clientPath, "clientPath");
    this.isDirectory = isDirectory;
    this.ancestor = ancestor;
    this.ancestorRelativePath = ancestorRelativePath;
  }

  /**
   * @return The value of the {@code clientPath} attribute
   */
  @Override
  public ClientPath getClientPath() {
    return clientPath;
  }

  /**
   * @return The value of the {@code isDirectory} attribute
   */
  @Override
  public boolean isDirectory() {
    return isDirectory;
  }

  /**
   * @return The value of the {@code ancestor} attribute
   */
  @Override
  public @Nullable DeclaredOutputPath getAncestor() {
    return ancestor;
  }

  /**
   * @return The value of the {@code ancestorRelativePath} attribute
   */
  @Override
  public @Nullable String getAncestorRelativePath() {
    return ancestorRelativePath;
  }

  /**
   * This instance is equal to all instances of {@code DeclaredOutputPath2}
   * that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@javax.annotation.Nullable Object another) {
    if (this == another) return true;
    return another instanceof DeclaredOutputPath2
        && equalsByValue((DeclaredOutputPath2) another);
  }

  private boolean equalsByValue(DeclaredOutputPath2 another) {
    return clientPath.equals(another.clientPath)
        && isDirectory == another.isDirectory
        && Objects.equals(ancestor, another.ancestor)
        && Objects.equals(ancestorRelativePath, another.ancestorRelativePath);
  }

  /**
   * Computes a hash code from attributes: {@code clientPath}, {@code isDirectory}, {@code ancestor}, {@code ancestorRelativePath}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + clientPath.hashCode();
    h += (h << 5) + Boolean.hashCode(isDirectory);
    h += (h << 5) + Objects.hashCode(ancestor);
    h += (h << 5) + Objects.hashCode(ancestorRelativePath);
    return h;
  }

  /**
   * Prints the immutable value {@code DeclaredOutputPath} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "DeclaredOutputPath{"
        + "clientPath=" + clientPath
        + ", isDirectory=" + isDirectory
        + ", ancestor=" + ancestor
        + ", ancestorRelativePath=" + ancestorRelativePath
        + "}";
  }

  /**
   * Construct a new immutable {@code DeclaredOutputPath} instance.
   * @param clientPath The value for the {@code clientPath} attribute
   * @param isDirectory The value for the {@code isDirectory} attribute
   * @param ancestor The value for the {@code ancestor} attribute
   * @param ancestorRelativePath The value for the {@code ancestorRelativePath} attribute
   * @return An immutable DeclaredOutputPath instance
   */
  public static DeclaredOutputPath of(ClientPath clientPath, boolean isDirectory, @Nullable DeclaredOutputPath ancestor, @Nullable String ancestorRelativePath) {
    return new DeclaredOutputPath2(clientPath, isDirectory, ancestor, ancestorRelativePath);
  }
}
