/*
 * Immutable pair of string sets, class names and annotation class names, used as local execution
 * criteria and built through the generated ImmutableLocalExecutionCriteria.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface LocalExecutionCriteria {

  Class<? extends LocalExecutionCriteria> TYPE = ImmutableLocalExecutionCriteria.class;

  /**
   * Built once from two empty sets; emptyLocalExecutionCriteria returns this same shared object
   * rather than a new one.
   */
  LocalExecutionCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

  static LocalExecutionCriteria emptyLocalExecutionCriteria() {
    return EMPTY;
  }

  static LocalExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
    return ImmutableLocalExecutionCriteria.of(includeClasses, includeAnnotationClasses);
  }

  Set<String> getIncludeClasses();

  Set<String> getIncludeAnnotationClasses();
}
