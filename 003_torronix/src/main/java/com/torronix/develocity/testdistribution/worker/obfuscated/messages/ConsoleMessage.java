/*
 * Models a console message as a target stream plus its text; each ConsoleStream constant reaches
 * System.out or System.err through a getter and a setter, so that stream can be swapped for the
 * whole process.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import java.io.PrintStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ConsoleMessage {

  ConsoleStream getDestination();

  String getMessage();

  enum ConsoleStream{

    STD_OUT(() -> System.out, System::setOut),
    STD_ERR(() -> System.err, System::setErr);

    private final Supplier<PrintStream> getter;
    private final Consumer<PrintStream> setter;

    ConsoleStream(Supplier<PrintStream> getter, Consumer<PrintStream> setter) {
      this.getter = getter;
      this.setter = setter;
    }

    // Installs the replacement and returns the stream it replaced.
    public PrintStream replace(PrintStream replacement) {
      // The current stream is read before the setter runs, so the stream handed back is the one
      // replaced and can be used to restore it.
      PrintStream stream = getter.get();
      setter.accept(replacement);
      return stream;
    }
  }
}
