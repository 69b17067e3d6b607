package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.ContentHash;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link RequiredFile}.
 * <p>
 * Use the static factory method to create immutable instances:
 * {@code RequiredFile2.of()}.
 * @see RequiredFile
 */
@ParametersAreNonnullByDefault
@Generated(from = "RequiredFile", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class RequiredFile2 implements RequiredFile {
  private final ClientPath clientPath;
  private final boolean isDirectory;
  private final ContentHash contentHash;

  private RequiredFile2() {
    this.clientPath = null;
    this.isDirectory = false;
    this.contentHash = null;
  }

  private RequiredFile2(ClientPath clientPath, boolean isDirectory, ContentHash contentHash) {
    this.clientPath = Objects.requireNonNull(clientPath, "clientPath");
    this.isDirectory = isDirectory;
    this.contentHash = Objects.requireNonNull(contentHash, "contentHash");
  }

  @Override
  public ClientPath getClientPath() {
    return clientPath;
  }

  @Override
  public boolean isDirectory() {
    return isDirectory;
  }

  @Override
  public ContentHash getContentHash() {
    return contentHash;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof RequiredFile2
        && equalsByValue((RequiredFile2) another);
  }

  private boolean equalsByValue(RequiredFile2 another) {
    return clientPath.equals(another.clientPath)
        && isDirectory == another.isDirectory
        && contentHash.equals(another.contentHash);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + clientPath.hashCode();
    h += (h << 5) + Boolean.hashCode(isDirectory);
    h += (h << 5) + contentHash.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "RequiredFile{"
        + "clientPath=" + clientPath
        + ", isDirectory=" + isDirectory
        + ", contentHash=" + contentHash
        + "}";
  }

  /**
   * Creates an immutable instance of {@link RequiredFile}.
   * @param clientPath The value for {@code clientPath}
   * @param isDirectory The value for {@code isDirectory}
   * @param contentHash The value for {@code contentHash}
   * @return An immutable RequiredFile2 instance
   */
  public static RequiredFile of(ClientPath clientPath, boolean isDirectory, ContentHash contentHash) {
    return new RequiredFile2(clientPath, isDirectory, contentHash);
  }
}
