/*
 * Immutable console message that is also a TestMessage; create builds the generated
 * ImmutableConsoleMessageValue from a destination and text, and TYPE exposes that generated class.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import org.immutables.value.Value;

@Value.Immutable
public interface ConsoleMessageValue extends ConsoleMessage, TestMessage {

  Class<? extends ConsoleMessageValue> TYPE = ImmutableConsoleMessageValue.class;

  static ConsoleMessageValue create(ConsoleStream destination, String message) {
    return ImmutableConsoleMessageValue.of(destination, message);
  }

  @Override
  ConsoleStream getDestination();

  @Override
  String getMessage();

}
