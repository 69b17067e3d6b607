/*
 * Starts operating system processes from a CommandLine and a LaunchEnvironment, then passes their
 * stdout and stderr line by line to a callback, using tasks on a pool owned by this launcher.
 * launch starts the process and its two readers and wraps them in a RunningProcess. Through it,
 * callers wait for exit, get the exit code only after the output has been delivered, or kill the
 * process. close stops the pool shared by every process this instance started.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.process;

import com.torronix.develocity.testdistribution.worker.obfuscated.concurrent.ExecutorFactory;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage.ConsoleStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("NullableProblems")
public class ProcessLauncher implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(ProcessLauncher.class);

    /**
     * Shared by all processes this launcher starts; each process ties up two reader tasks until
     * its streams end.
     */
    private final ExecutorService executor = ExecutorFactory.cachedThreadPool("TestDistribution-ProcessLauncher-%s");

    @Override
    public void close() {
        // A second call to close returns at once.
        if (executor.isShutdown()) {
            return;
        }
        // shutdownNow interrupts running reader tasks and drops queued ones, and the wait below
        // limits how long close blocks to one minute.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                logger.error("Test execution was not properly terminated within timeout of 1 minute");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption; close then
            // returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    public RunningProcess launch(
        CommandLine command,
        LaunchEnvironment environment,
        BiConsumer<ConsoleStream, String> outputConsumer
    ) throws IOException {
        List<String> commandList = command.toCommandList();
        logger.debug("Launching process with arguments {}", commandList);
        Process process = startProcess(commandList, environment);
        // The readers start right after the process so its pipes are drained; a child that fills a
        // pipe buffer would otherwise block on writing.
        Future<?> outputConsumed = consumeOutput(process, outputConsumer);
        return new RunningProcess(process, outputConsumed);
    }

    @SuppressFBWarnings(
        value = "SECCI",
        justification = "This class is intended to be used with arbitrary commands"
    )
    private static Process startProcess(
        List<String> command,
        LaunchEnvironment environment
    ) throws IOException {
        // The path from executable() becomes the working directory, while the command list itself
        // names the program to run.
        ProcessBuilder builder = new ProcessBuilder()
            .command(command)
            .directory(environment.executable().toFile());

        configureEnvironment(environment, builder);
        return builder.start();
    }

    private static void configureEnvironment(LaunchEnvironment environment, ProcessBuilder processBuilder) {
        Map<String, String> env = processBuilder.environment();
        // Removals happen first, so a variable that is both unset and listed in environment() ends
        // up with the new value.
        for (String variable : environment.unsetVariables()) {
            env.remove(variable);
        }
        for (Map.Entry<String, String> entry : environment.environment().entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Only a real change is logged; setting a variable to the value it already holds is
            // silent.
            if (env.containsKey(name) && !Objects.equals(env.get(name), value)) {
                logger.info("Overwriting existing environment variable with name '{}'", name);
            }
            env.put(name, value);
        }
        // When the flag is on, the variable is forced to true. A warning appears only if an
        // existing value parses as false: for example "0" warns, while "TRUE" does not.
        if (environment.useErsatzEngine()) {
            String currentValue = env.get("DEVELOCITY_INTERNAL_USE_ERSATZ_ENGINE");
            if (currentValue != null && !Boolean.parseBoolean(currentValue)) {
                logger.warn("Overwriting existing environment variable with name 'DEVELOCITY_INTERNAL_USE_ERSATZ_ENGINE'");
            }
            env.put("DEVELOCITY_INTERNAL_USE_ERSATZ_ENGINE", "true");
        }
        // Runs last, so variables starting with TEST_DISTRIBUTION_AGENT_ are stripped even if
        // environment() set them.
        removeAgentVariables(env);
    }

    private static void removeAgentVariables(Map<String, String> env) {
        // Keys are collected first and removed afterwards, because removing them while forEach
        // walks the map would be a concurrent modification.
        Set<String> toRemove = new HashSet<>();
        env.forEach((key, value) -> {
            if (key.startsWith("TEST_DISTRIBUTION_AGENT_")) {
                toRemove.add(key);
            }
        });
        toRemove.forEach(env::remove);
    }

    @SuppressWarnings("MustBeClosedChecker")
    private Future<?> consumeOutput(Process process, BiConsumer<ConsoleStream, String> outputConsumer) {
        // The combined future completes when both readers finish, which happens once both streams
        // reach end of input; if either reader throws, it completes exceptionally.
        return CompletableFuture.allOf(
            CompletableFuture.runAsync(
                () -> forwardOutput(process.getInputStream(), channelConsumer(ConsoleStream.STD_OUT, outputConsumer)),
                executor
            ),
            CompletableFuture.runAsync(
                () -> forwardOutput(process.getErrorStream(), channelConsumer(ConsoleStream.STD_ERR, outputConsumer)),
                executor
            )
        );
    }

    private static Consumer<String> channelConsumer(
        ConsoleStream destination,
        BiConsumer<ConsoleStream, String> outputConsumer
    ) {
        // Tags each line with its stream so one callback serves both streams; the callback can be
        // invoked from two threads at the same time.
        return line -> outputConsumer.accept(destination, line);
    }

    private static void forwardOutput(InputStream stream, Consumer<String> forwardListener) {
        // Lines are decoded with the platform default charset, whatever encoding the child process
        // uses.
        OutputReader.forEachLine(stream, Charset.defaultCharset(), forwardListener);
    }

    /**
     * Pairs a started process with the future that tracks delivery of its output.
     */
    public static class RunningProcess {

        private final Process process;
        private final Future<?> outputConsumed;

        private RunningProcess(Process process, Future<?> outputConsumed) {
            this.process = process;
            this.outputConsumed = outputConsumed;
        }

        /**
         * Wait for the process to complete, up to the specified timeout.
         *
         * <p>
         * Once the process has exited, this method also waits for the lines of the process'
         * stdout/stderr to be passed to the output consumer before returning.
         * </p>
         *
         * @param terminationWaitTimeout the timeout to use for this waiting.
         * @return the exit code of the process, or an empty optional if while waiting no process has exited
         * @throws InterruptedException when the current thread was interrupted while waiting
         */
        public Optional<Integer> waitFor(Duration terminationWaitTimeout) throws InterruptedException {
            // toMillis drops any part below a millisecond, and a timeout of zero or less checks
            // once without waiting.
            boolean hasExited = process.waitFor(terminationWaitTimeout.toMillis(), TimeUnit.MILLISECONDS);
            if (hasExited) {
                // The process has already exited, so only the output wait, at most 15 seconds, can
                // delay the result.
                return Optional.of(awaitExit());
            }
            return Optional.empty();
        }

        public void destroy() throws InterruptedException, TimeoutException {
            // A process that has already exited is left alone. Otherwise the forced kill is
            // followed by a bounded wait, so a kill that hangs shows up as TimeoutException. This
            // method does not wait for output.
            if (process.isAlive()) {
                Process destroyedProcess = process.destroyForcibly();
                if (!destroyedProcess.waitFor(15, TimeUnit.SECONDS)) {
                    throw new TimeoutException("Forced termination of process failed to succeed within timeout of 15 seconds");
                }
            }
        }

        public int awaitExit() throws InterruptedException {
            // The wait for exit has no limit; only the output wait that follows is bounded.
            int exitCode = process.waitFor();
            awaitOutput();
            return exitCode;
        }

        public Process getProcess() {
            return process;
        }

        private void awaitOutput() throws InterruptedException {
            try {
                // The readers end only when the streams close, which can happen after the process
                // exits, so the wait is capped.
                outputConsumed.get(15, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                // A reader failure is rethrown unchecked, carrying the ExecutionException's cause.
                throw new RuntimeException("Failed to consume process output", e.getCause());
            } catch (TimeoutException e) {
                throw new RuntimeException("Consuming process output did not complete within timeout of 15 seconds", e);
            }
        }

    }

}
