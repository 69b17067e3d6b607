/*
 * Starts a fixed executable with extra environment variables, feeds it no input, drains its stdout
 * and stderr on background threads, and waits up to a timeout. A run that does not finish in time
 * is killed and reported as timed out rather than thrown. A run whose output could not be read
 * fails with an IOException.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs one executable with a fixed environment, bounding each run by a timeout. */
public final class CommandRunner {

  /** How runners are made; tests hand in their own. */
  @FunctionalInterface
  public interface Factory {
    /**
     * Takes the same arguments as create, so tests can substitute their own runner where a factory
     * is passed.
     */
    CommandRunner create(Path executable, long timeoutSeconds, Map<String, String> env);
  }

  /** What a finished or timed-out run gave. */
  public record Result(int exitCode, String stdout, String stderr, boolean timedOut) {
    /**
     * A timed-out run carries exit code -1, but it is checked explicitly so success never depends
     * on that value.
     */
    public boolean succeeded() {
      return !timedOut && exitCode == 0;
    }
  }

  private final Path executable;
  private final long timeoutSeconds;
  private final Map<String, String> env;

  private CommandRunner(Path executable, long timeoutSeconds, Map<String, String> env) {
    this.executable = executable;
    this.timeoutSeconds = timeoutSeconds;
    // The environment is copied, so later changes to the caller's map do not affect runs;
    // Map.copyOf also rejects null keys or values.
    this.env = Map.copyOf(env);
  }

  public static CommandRunner create(Path executable, long timeoutSeconds, Map<String, String> env) {
    return new CommandRunner(executable, timeoutSeconds, env);
  }

  public long timeoutSeconds() {
    return timeoutSeconds;
  }

  public Result run(List<String> args) throws IOException, InterruptedException {
    return run(args, timeoutSeconds);
  }

  /** Runs with at most {@code timeoutSeconds}, killing the process when that runs out. */
  public Result run(List<String> args, long timeoutSeconds) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>();
    command.add(executable.toString());
    command.addAll(args);
    ProcessBuilder builder = new ProcessBuilder(command);
    builder.environment().putAll(env);
    Process process = builder.start();
    // Closing stdin gives the child end-of-input at once, so a command that reads input cannot
    // wait forever.
    process.getOutputStream().close();
    // Both streams are drained concurrently so that a full pipe buffer cannot block the child
    // before waitFor returns.
    Future<String> stdout = DockerThreads.EXECUTOR.submit(() -> read(process.getInputStream()));
    Future<String> stderr = DockerThreads.EXECUTOR.submit(() -> read(process.getErrorStream()));
    try {
      // Math.max(1, ...) makes a zero or negative timeout still wait one second; for example, 0
      // waits 1s while the message below still says "0s".
      if (!process.waitFor(Math.max(1, timeoutSeconds), TimeUnit.SECONDS)) {
        process.destroyForcibly();
        return new Result(-1, "", "timed out after " + timeoutSeconds + "s", true);
      }
      // get() blocks until each reader hits end of stream, which normally follows the process
      // exit.
      return new Result(process.exitValue(), stdout.get(), stderr.get(), false);
    } catch (ExecutionException e) {
      throw new IOException("Could not read the output of " + executable, e.getCause());
    } finally {
      // Runs on every path; after a normal exit, destroying the finished process has no effect.
      process.destroyForcibly();
    }
  }

  private static String read(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    stream.transferTo(out);
    return out.toString(StandardCharsets.UTF_8);
  }
}
