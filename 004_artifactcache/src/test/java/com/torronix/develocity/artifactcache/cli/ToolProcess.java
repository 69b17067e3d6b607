/*
 * Launches ArtifactCacheCli in its own JVM, with home as user.home and working directory, and
 * returns the exit code and the combined stdout and stderr. The child's environment holds only
 * PATH plus the given variables.
 */
package com.torronix.develocity.artifactcache.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the tool as a user does: its own JVM, in the given home and working directory, no CI variables. */
record ToolProcess(Path home) {

    record Result(int exitCode, String output) {}

    Result run(Map<String, String> env, String... args) throws IOException, InterruptedException {
        // Uses the running JVM's java binary and Surefire's test class path, or java.class.path
        // when that property is unset.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home,
            "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            ArtifactCacheCli.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true);
        builder.environment().clear();
        builder.environment().put("PATH", "/usr/bin:/bin");
        // PATH is set before env is applied, so a test can override it.
        builder.environment().putAll(env);
        Process process = builder.start();
        // Output is read to its end before waitFor, so a child that fills the pipe buffer is not
        // left blocked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), output);
    }

    Result run(String... args) throws IOException, InterruptedException {
        return run(Map.of(), args);
    }
}
