/*
 * Keeps the two string sets as an immutable value, with a create factory that delegates to the
 * generated ImmutableMustRunCriteria and one shared empty instance.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

/**
 * Class names and annotation class names for matching the classes of must run tests.
 */
@Value.Immutable
public interface MustRunCriteria {

  Class<? extends MustRunCriteria> TYPE = ImmutableMustRunCriteria.class;

  /**
   * Built once from two empty sets; every call to emptyMustRunCriteria returns this same object.
   */
  MustRunCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

  static MustRunCriteria emptyMustRunCriteria() {
    return EMPTY;
  }

  static MustRunCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
    return ImmutableMustRunCriteria.of(includeClasses, includeAnnotationClasses);
  }

  Set<String> getIncludeClasses();

  Set<String> getIncludeAnnotationClasses();
}
