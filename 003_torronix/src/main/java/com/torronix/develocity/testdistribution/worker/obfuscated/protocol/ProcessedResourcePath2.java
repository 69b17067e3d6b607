package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "ProcessedResourcePath", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ProcessedResourcePath2
    implements ProcessedResourcePath {
  private final String path;
  private final String charset;

  private ProcessedResourcePath2() {
    this.path = null;
    this.charset = null;
  }

  private ProcessedResourcePath2(String path, String charset) {
    this.path = Objects.requireNonNull(path, "path");
    this.charset = Objects.requireNonNull(charset, "charset");
  }

  /**
   * @return The value of the {@code path} attribute
   */
  @Override
  public String getPath() {
    return path;
  }

  /**
   * @return The value of the {@code charset} attribute
   */
  @Override
  public String getCharset() {
    return charset;
  }

  /**
   * This instance is equal to all instances of {@code ProcessedResourcePath2}
   * that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof ProcessedResourcePath2
        && equalsByValue((ProcessedResourcePath2) another);
  }

  private boolean equalsByValue(ProcessedResourcePath2 another) {
    return path.equals(another.path)
        && charset.equals(another.charset);
  }

  /**
   * Computes a hash code from attributes: {@code path}, {@code charset}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + path.hashCode();
    h += (h << 5) + charset.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code ProcessedResourcePath} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "ProcessedResourcePath{"
        + "path=" + path
        + ", charset=" + charset
        + "}";
  }

  /**
   * Construct a new immutable {@code ProcessedResourcePath} instance.
   * @param path The value for the {@code path} attribute
   * @param charset The value for the {@code charset} attribute
   * @return An immutable ProcessedResourcePath instance
   */
  public static ProcessedResourcePath of(String path, String charset) {
    return new ProcessedResourcePath2(path, charset);
  }
}
