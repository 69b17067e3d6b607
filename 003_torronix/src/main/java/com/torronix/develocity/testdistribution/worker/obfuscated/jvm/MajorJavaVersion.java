package com.torronix.develocity.testdistribution.worker.obfuscated.jvm;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * A Java version consisting of a single major number.
 */
@Generated(from = "JavaVersion", generator = "Immutables")
@ParametersAreNonnullByDefault
@SuppressFBWarnings
@Immutable
final class MajorJavaVersion extends JavaVersion {
  private final int majorVersion;

  private MajorJavaVersion() {
    this.majorVersion = 0;
  }

  private MajorJavaVersion(int majorVersion) {
    this.majorVersion = majorVersion;
  }

  /**
   * The major version of Java (e.g., 8 for Java 1.8, 11 for Java 11)
   */
  @Override
  public int major() {
    return majorVersion;
  }

  /**
   * This instance is equal to all instances of {@code MajorJavaVersion} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) return true;
    return another instanceof MajorJavaVersion
        && matches((MajorJavaVersion) another);
  }

  private boolean matches(MajorJavaVersion another) {
    return majorVersion == another.majorVersion;
  }

  /**
   * Computes a hash code from attributes: {@code majorVersion}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    @SuppressWarnings("InnerAssignment")
    int h = 5381;
    h += (h << 5) + majorVersion;
    return h;
  }

/**
   * Constructs an immutable instance of {@link MajorJavaVersion}.
   * @param majorVersion The major version of Java (e.g., 8 for Java 1.8, 11 for Java 11)
   * @return An immutable instance of MajorJavaVersion
   */
  public static JavaVersion create(int majorVersion) {
    return new MajorJavaVersion(majorVersion);
  }
}
