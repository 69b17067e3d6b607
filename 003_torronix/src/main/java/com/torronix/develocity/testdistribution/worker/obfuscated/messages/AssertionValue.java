/*
 * Holds one side of a failed assertion as its string form and, for file comparisons, a FileValue
 * wrapping a path. Either part may be null, and isFileComparisonFailure depends only on the
 * FileValue being set.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

/**
 * An expected or actual value of a failed assertion; a file comparison carries the file's path.
 */
@Value.Immutable
public interface AssertionValue {
  Class<? extends AssertionValue> TYPE = ImmutableAssertionValue.class;

  static AssertionValue create(@Nullable String stringRepresentation, @Nullable FileValue fileValue) {
    return ImmutableAssertionValue.of(stringRepresentation, fileValue);
  }

  @Nullable
  String getStringRepresentation();

  @Nullable
  FileValue getFileValue();

  default boolean isFileComparisonFailure() {
    return getFileValue() != null;
  }

  /**
   * Keeps the string form but always attaches a new FileValue at the given path, so the copy
   * reports a file comparison even when the original had none.
   */
  default AssertionValue copyWithTranslatedPath(String path) {
    return create(getStringRepresentation(), FileValue.create(path));
  }

  @Value.Immutable
  interface FileValue {
    Class<? extends FileValue> TYPE = ImmutableFileValue.class;

    static FileValue create(String path) {
      return ImmutableFileValue.of(path);
    }

    String getPath();
  }
}
