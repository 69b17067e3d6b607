/*
 * Immutable set of test selection filters: Gradle-style include and exclude patterns, command-line
 * includes, tag filters and engine filters. Instances come from the nested Builder, and each
 * variant is made by loading every field into a fresh builder, applying one change and building
 * again.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.Set;
import java.util.function.UnaryOperator;

import org.immutables.value.Value;

/**
 * copy = false turns off the generated per-field with-methods, so every change goes through copy
 * and the Builder.
 */
@Value.Immutable(copy = false)
public interface TestSelectionCriteria {

  Class<? extends TestSelectionCriteria> TYPE = ImmutableTestSelectionCriteria.class;

  static TestSelectionCriteria create(
      Set<String> gradleStyleIncludes,
      Set<String> gradleStyleCommandLineIncludes,
      Set<String> gradleStyleExcludes,
      Set<String> includeTags,
      Set<String> excludeTags,
      Set<String> includeEngines,
      Set<String> excludeEngines) {
    return builder()
        .setGradleStyleIncludes(gradleStyleIncludes)
        .setGradleStyleCommandLineIncludes(gradleStyleCommandLineIncludes)
        .setGradleStyleExcludes(gradleStyleExcludes)
        .setIncludeTags(includeTags)
        .setExcludeTags(excludeTags)
        .setIncludeEngines(includeEngines)
        .setExcludeEngines(excludeEngines)
        .build();
  }

  Set<String> getGradleStyleIncludes();

  Set<String> getGradleStyleCommandLineIncludes();

  Set<String> getGradleStyleExcludes();

  Set<String> getIncludeTags();

  Set<String> getExcludeTags();

  Set<String> getIncludeEngines();

  Set<String> getExcludeEngines();

  static Builder builder() {
    return new Builder();
  }

  /**
   * Appends to the existing exclude engines, for example {a} plus b gives {a, b}, while
   * withIncludedEngines replaces the whole include set.
   */
  default TestSelectionCriteria withAdditionalExcludedEngine(String engineId) {
    return copy(b -> b.addExcludeEngines(engineId));
  }

  default TestSelectionCriteria withIncludedEngines(Set<String> includedEngines) {
    return copy(b -> b.setIncludeEngines(includedEngines));
  }

  /**
   * builder().from(this) preloads all seven sets, so the action only touches the fields it changes
   * and this instance stays as it was.
   */
  default TestSelectionCriteria copy(UnaryOperator<Builder> action) {
    return action.apply(builder().from(this)).build();
  }

  /**
   * Public subclass of the generated builder, so callers can name the builder type through this
   * interface.
   */
  class Builder extends ImmutableTestSelectionCriteria.Builder {}
}
