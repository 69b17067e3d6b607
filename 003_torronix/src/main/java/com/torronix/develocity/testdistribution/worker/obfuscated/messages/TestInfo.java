/*
 * Immutable description of a test node: its kind, its technical and display names, and a parent
 * test ID that may be null.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface TestInfo {

  Class<? extends TestInfo> TYPE = ImmutableTestInfo.class;

  /**
   * Kind of node being described, from a whole engine or a class down to a single test.
   */
  enum TestKind {
    OTHER, PARTITION, ENGINE, CLASS, TEST
  }

  static TestInfo create(TestKind type, String technicalName, String displayName, @Nullable TestId parentId) {
    return ImmutableTestInfo.of(type, technicalName, displayName, parentId);
  }

  TestKind getType();

  String getTechnicalName();

  String getDisplayName();

  @Nullable
  TestId getParentId();
}
