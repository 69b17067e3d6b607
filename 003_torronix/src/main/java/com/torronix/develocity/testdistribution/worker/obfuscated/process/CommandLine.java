/*
 * Holds an executable path and its arguments, gathered through a Builder and turned into the flat
 * list form a process builder takes. When the class loads, it also sets a command length limit for
 * the current operating system.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.process;

import com.torronix.develocity.testdistribution.worker.obfuscated.os.OperatingSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CommandLine {

    // Maximum command line length for the current operating system
    public static int maxCommandLength;

    static {
        // The limit is fixed once, at class load: 262144 on macOS, 32767 on Windows, and 131072 on
        // Linux or on an unrecognised system, where current() returns null and neither check
        // matches.
        if (OperatingSystem.current() == OperatingSystem.MAC_OS) {
            maxCommandLength = 256 * 1024;
        } else if (OperatingSystem.current() == OperatingSystem.WINDOWS) {
            maxCommandLength = 32767;
        } else {
            maxCommandLength = 128 * 1024;
        }
    }

    public static Builder builder(Path executable) {
        return new Builder(executable);
    }

    private final Path executable;
    private final List<String> arguments;

    private CommandLine(Path executable, List<String> args) {
        this.executable = executable;
        this.arguments = args;
    }

    /**
     * The executable comes first and the arguments follow in the order they were added; for
     * example, java with -cp and x gives [java, -cp, x]. Each call builds a new list.
     */
    public List<String> toCommandList() {
        List<String> list = new ArrayList<>(1 + arguments.size());
        list.add(executable.toString());
        list.addAll(arguments);
        return list;
    }

    public static class Builder {

        private final Path executable;
        /**
         * Arguments accumulate in call order across addArgument and addArguments, and duplicates
         * are kept.
         */
        private final List<String> arguments = new ArrayList<>();

        private Builder(Path executable) {
            this.executable = executable;
        }

        public Builder addArguments(List<String> args) {
            arguments.addAll(args);
            return this;
        }

        public Builder addArgument(String arg) {
            arguments.add(arg);
            return this;
        }

        public CommandLine build() {
            return new CommandLine(executable, arguments);
        }

    }

}
