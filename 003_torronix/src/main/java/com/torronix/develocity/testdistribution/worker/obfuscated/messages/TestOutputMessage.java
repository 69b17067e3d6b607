/*
 * Carries console text tied to one test: its TestId, the stream it was written to, and the text.
 * LauncherMain sends one per captured line, or per trailing text flushed when a test ends.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import org.immutables.value.Value;

/**
 * A line a running test wrote to standard output or error.
 */
@Value.Immutable
public interface TestOutputMessage extends ConsoleMessage, TestMessage {
  Class<? extends TestOutputMessage> TYPE = ImmutableTestOutputMessage.class;

  static TestOutputMessage create(TestId testId, ConsoleStream destination, String message) {
    return ImmutableTestOutputMessage.of(testId, destination, message);
  }

  TestId getTestId();

  @Override
  ConsoleStream getDestination();

  @Override
  String getMessage();
}
