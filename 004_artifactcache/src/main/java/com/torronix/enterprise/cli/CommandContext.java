/*
 * Holds the process inputs a command reads, built either from given values or, through
 * fromProcess, from the running JVM.
 */
package com.torronix.enterprise.cli;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/** What a command reads from the process it runs in: properties, environment, output, working directory. */
public final class CommandContext {

    public final Properties systemProperties;
    public final Map<String, String> environment;
    public final PrintStream output;
    public final Path currentDir;

    public CommandContext(Properties systemProperties, Map<String, String> environment, PrintStream output, Path currentDir) {
        this.systemProperties = systemProperties;
        this.environment = environment;
        this.output = output;
        this.currentDir = currentDir;
    }

    public static CommandContext fromProcess() {
        // Output goes to standard error, not standard out; the empty path made absolute is the
        // directory the JVM was started in.
        return new CommandContext(System.getProperties(), System.getenv(), System.err, Path.of("").toAbsolutePath());
    }
}
