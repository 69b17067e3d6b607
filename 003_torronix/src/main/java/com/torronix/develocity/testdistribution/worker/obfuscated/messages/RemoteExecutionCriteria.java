/*
 * Keeps the class-name and annotation-class-name sets as an immutable value, with a create factory
 * that delegates to the generated ImmutableRemoteExecutionCriteria and one shared empty instance.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

/**
 * Class names and annotation class names for matching test classes to be included in the execution.
 */
@Value.Immutable
public interface RemoteExecutionCriteria {

  Class<? extends RemoteExecutionCriteria> TYPE = ImmutableRemoteExecutionCriteria.class;

  /**
   * Built once from two empty sets; every call to emptyRemoteExecutionCriteria returns this same
   * object instead of a fresh one.
   */
  RemoteExecutionCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

  static RemoteExecutionCriteria emptyRemoteExecutionCriteria() {
    return EMPTY;
  }

  static RemoteExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
    return ImmutableRemoteExecutionCriteria.of(includeClasses, includeAnnotationClasses);
  }

  Set<String> getIncludeClasses();

  Set<String> getIncludeAnnotationClasses();
}
