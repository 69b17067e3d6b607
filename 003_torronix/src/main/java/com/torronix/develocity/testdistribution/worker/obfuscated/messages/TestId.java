/*
 * Immutable wrapper around a slash-separated test identifier string, with a helper that pulls out
 * the value of its final bracketed segment.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.immutables.value.Value;

/**
 * A test identifier, such as {@code [engine:junit-vintage]/[runner:ForEach]/[test:Test 0]}.
 */
@Value.Immutable
public interface TestId {

  Class<? extends TestId> TYPE = ImmutableTestId.class;

  static TestId create(String value) {
    return ImmutableTestId.of(value);
  }

  String getValue();

  default String getLastSegment() {
    Matcher matcher = TEST_ID_PATTERN.matcher(getValue());
    if (matcher.matches()) {
      return matcher.group(2);
    } else {
      // A value with no '/[kind:value]' ending, such as a bare '[engine:x]' with no slash, fails
      // the match and lands here.
      throw new IllegalArgumentException(String.format("'%s' is not a well-formed test ID", this));
    }
  }

  /**
   * The greedy leading .+ makes the match settle on the last '/[' segment, and DOTALL lets values
   * span line breaks; for the documented example, group 2 is 'Test 0'.
   */
  Pattern TEST_ID_PATTERN = Pattern.compile(".+/\\[(.+):(.+)]", Pattern.DOTALL);
}
