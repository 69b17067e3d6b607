/*
 * Provides the shared run of the store and restore commands. call() may start a JFR recording,
 * then commits the server settings, validates the server and cache options, and hands over to the
 * subclass's execute(). The recording is always stopped at the end. A validation failure is thrown
 * as a CliException from the handler, and call() turns it into exit code 2 after logging its
 * message. Subclasses wrap their cache work in withTimeout and catchStopException. The latter
 * stores exit code 1 in the shared exitCode field, which call() returns once execute() finishes.
 */
package com.torronix.develocity.artifactcache.cli.commands;

import com.torronix.develocity.artifactcache.cli.exception.CliException;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheAutodetector;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ReportingOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheOperationResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ContentCache.CacheResult;
import com.torronix.develocity.artifactcache.obfuscated.support.ErrorMessages;
import com.torronix.develocity.artifactcache.obfuscated.util.Plurals;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationChain;
import com.torronix.enterprise.cli.CommandContext;
import com.torronix.enterprise.java.storage.StorageSize;

import dev.failsafe.Failsafe;
import dev.failsafe.Timeout;
import dev.failsafe.TimeoutExceededException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;
import picocli.CommandLine;

/**
 * What store and restore share: the server, cache, reporting and autodetection options, option
 * validation, the JFR recording, the overall timeout, and the reporting of a failed run.
 * Exit codes: 0 done, 1 the cache work failed (reported with metrics), 2 invalid options.
 */
public abstract class BaseCacheCommand implements Callable<Integer> {

    /**
     * Field initializers run in declaration order, and reportingOptions below is built from this
     * context, so this field must stay declared above it.
     */
    protected final CommandContext context = CommandContext.fromProcess();

    /**
     * Injected by picocli; its name names the JFR file in startRecording.
     */
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    /**
     * Each mixin's options become options of every subclass command, and picocli fills them before
     * call() runs.
     */
    @CommandLine.Mixin
    ServerOptions serverOptions = new ServerOptions();

    @CommandLine.Mixin
    CacheOptions cacheSettings = new CacheOptions();

    @CommandLine.Mixin
    ReportingOptions reportingOptions = new ReportingOptions(context);

    @CommandLine.Mixin
    CacheAutodetector autodetector = new CacheAutodetector();

    protected final TraceContext traceContext = new TraceContext();
    protected final Outputs outputs = new Outputs();
    /**
     * Its start time is set when the command object is built; subclasses call reset() to time the
     * cache work from its real start.
     */
    protected final RunClock clock = new RunClock();

    /**
     * Null until the first consoleLogger() call, which builds the logger once and reuses it.
     */
    private @Nullable ConsoleLogger consoleLogger;
    /**
     * Stays 0 unless catchStopException sets it to 1 during execute().
     */
    private int exitCode;

    protected abstract void execute();

    @Override
    public Integer call() {
        // When JFR profiling is disabled, or startRecording fails, recording stays null and the
        // finally block skips stopping it.
        Recording recording = reportingOptions.disableJfrProfiling ? null : startRecording();
        try {
            serverOptions.commitSettings();
            cacheSettings.reportTelemetry();
            // Each line builds a fresh CommandSetup, so a server option failure throws before the
            // cache options are checked; the no-op callback ignores the checked value.
            commandBuilder().withValidation(serverOptions.validate(), (options, failures) -> {}).withHandler(this::fail);
            commandBuilder().withValidation(cacheSettings.validate(), (options, failures) -> {}).withHandler(this::fail);
            execute();
            return exitCode;
        } catch (CliException e) {
            // Only CliException is caught here, so other runtime exceptions from execute(), such
            // as a timeout rethrown by withTimeout, leave call().
            consoleLogger().error(e.getMessage());
            return CommandLine.ExitCode.USAGE;
        } finally {
            // The finally block runs on every exit path, so the recording is also written when a
            // CliException or another exception ends the run.
            if (recording != null) {
                stopRecording(recording);
            }
        }
    }

    private void fail(ValidationFailure failure) {
        // No cause is attached; call() logs just the message and returns exit code 2.
        throw CliException.of(failure.message(), null);
    }

    private Recording startRecording() {
        try {
            // Any failure here, including a bad destination path, is logged only at debug level
            // and profiling is skipped, so the command still runs.
            Recording recording = new Recording(Configuration.getConfiguration("default"));
            recording.setDestination(reportingOptions.jfrFilePath(spec.name()));
            recording.start();
            return recording;
        } catch (Exception e) {
            consoleLogger().debug("JFR profiling could not be started: %s", e.getMessage());
            return null;
        }
    }

    private void stopRecording(Recording recording) {
        // try-with-resources closes the recording after stop(), which writes it to the destination
        // set at start; a failure in either step is only logged and leaves the exit code alone.
        try (recording) {
            recording.stop();
        } catch (Exception e) {
            consoleLogger().debug("JFR profiling could not be written: %s", e.getMessage());
        }
    }

    protected ConsoleLogger consoleLogger() {
        // reportingOptions.verbose is read only once, when the logger is built.
        if (consoleLogger == null) {
            consoleLogger = new ConsoleLogger(System.out, System.err, reportingOptions.verbose);
        }
        return consoleLogger;
    }

    protected ContentCache createContentCache(ConsoleLogger logger) {
        return ContentCache.create(serverOptions, cacheSettings, context.environment, logger, new ConsoleLoggerAdapter(logger));
    }

    /** Runs a check of options before any work; its first failure goes to the handler. */
    protected CommandSetup commandBuilder() {
        // A new setup per call keeps failures from separate validation runs apart.
        return new CommandSetup();
    }

    protected static final class CommandSetup {
        /**
         * Keeps only the first failure across all withValidation calls on this setup.
         */
        private @Nullable ValidationFailure failure;

        public <T> CommandSetup withValidation(ValidationChain<T> chain, BiConsumer<T, List<String>> onChecked) {
            List<String> failures = chain.failures();
            // The callback gets the value and the full failure list even when that list is empty.
            onChecked.accept(chain.value(), failures);
            if (failure == null && !failures.isEmpty()) {
                // Only the first message of the first failing chain is kept. For example, chains
                // failing with ["a", "b"] and then ["c"] give the handler "a".
                failure = new ValidationFailure(failures.getFirst());
            }
            return this;
        }

        public void withHandler(Consumer<ValidationFailure> handler) {
            // With no failure the handler is never called, so the setup ends quietly.
            if (failure != null) {
                handler.accept(failure);
            }
        }
    }

    public record ValidationFailure(String message) {}

    /**
     * Runs the cache work within --timeout. When the time is up, the work is interrupted, onTimeout
     * runs, and the timeout is thrown.
     */
    protected <T> T withTimeout(Supplier<T> work, Runnable onTimeout) {
        // withInterrupt makes Failsafe interrupt the thread running the work when
        // cacheSettings.timeout runs out, so the work stops early only if it responds to
        // interruption.
        Timeout<T> timeout = Timeout.<T>builder(cacheSettings.timeout).withInterrupt().build();
        try {
            return Failsafe.with(timeout).get(work::get);
        } catch (TimeoutExceededException e) {
            // onTimeout runs on the calling thread before the exception is rethrown; call() does
            // not catch that exception, because it is not a CliException.
            onTimeout.run();
            throw e;
        }
    }

    /**
     * Runs the work and turns a failure into a StopException titled for the user, which goes to the
     * handler. The command then ends with exit code 1.
     */
    protected <T> Optional<T> catchStopException(Supplier<Optional<T>> work, Consumer<StopException> onStop) {
        try {
            return work.get();
        } catch (RuntimeException e) {
            // A StopException passes through unchanged. Any other runtime exception gets a user
            // title from ErrorMessages.describe and is kept as the cause.
            StopException stop = e instanceof StopException stopException ? stopException : new StopException(ErrorMessages.describe(e), e);
            // Logs the underlying cause when there is one, otherwise the StopException itself, so
            // the trace shows the original failure.
            consoleLogger().errorWithCause(stop.title(), stop.getCause() == null ? stop : stop.getCause());
            // ExitCode.SOFTWARE is 1, and it is set before onStop runs, so the exit code is 1 even
            // if the handler throws.
            exitCode = CommandLine.ExitCode.SOFTWARE;
            onStop.accept(stop);
            return Optional.empty();
        }
    }

    public static final class StopException extends RuntimeException {
        public StopException(String title, @Nullable Throwable cause) {
            super(title, cause);
        }

        public String title() {
            return getMessage();
        }
    }

    /** A count followed by the singular or plural noun, as two format arguments. */
    protected static Stream<Object> pluralize(long count, String singular) {
        // The default plural only appends "s", so pluralize(n, "entry") would give "entrys";
        // irregular nouns need the three-argument form.
        return pluralize(count, singular, singular + "s");
    }

    protected static Stream<Object> pluralize(long count, String singular, String plural) {
        // The count and the noun come as two stream elements, meant to be spread into the two
        // matching %s arguments of a format.
        return Stream.of(count, Plurals.of(count, singular, plural));
    }

    /** With --verbose, the counts and sizes of each content type of a store. */
    protected static void logCacheResult(ConsoleLogger logger, CacheResult result) {
        result.contentElementTypes().forEach(type -> logger.debug(
            "- %s: %s stored (%s), %s already present",
            type.contentName(),
            result.elementCount(type, CacheResult.StoreOutcome.STORED),
            StorageSize.ofBytes(result.elementSizeInBytes(type, CacheResult.StoreOutcome.STORED)),
            result.elementCount(type, CacheResult.StoreOutcome.EXISTING)
        ));
    }

    /** With --verbose, the counts of each content type of a restore. */
    protected static void logResultDetails(ConsoleLogger logger, CacheOperationResult result) {
        result.elementTypes().forEach(type -> logger.debug(
            "- %s: %s restored (%s), %s not found, %s skipped, %s failed",
            type.contentName(),
            result.entryCountByElement(type, CacheOperationResult.EntryOutcome.RESTORED),
            StorageSize.ofBytes(result.bytesByElement(type, CacheOperationResult.EntryOutcome.RESTORED)),
            result.entryCountByElement(type, CacheOperationResult.EntryOutcome.NOT_FOUND),
            result.entryCountByElement(type, CacheOperationResult.EntryOutcome.SKIPPED),
            result.entryCountByElement(type, CacheOperationResult.EntryOutcome.FAILED)
        ));
    }

    /** The span name of the command's recording and the id of this run. */
    protected static final class TraceContext {
        /**
         * One random UUID per command instance, fixed at construction.
         */
        public final String sessionId = UUID.randomUUID().toString();

        public String spanName(String name) {
            return name;
        }
    }

    /** The metrics file named by --cache-metrics-file; its directory is made before the run. */
    protected final class Outputs {
        public @Nullable Path metricsFile;

        public void prepareOutputs() {
            // Null until prepareOutputs runs, and it stays null when no metrics file was given.
            metricsFile = serverOptions.cacheMetricsFile;
            // The parent of an absolute path is null only for a filesystem root, and the guard
            // keeps that null away from createDirectories.
            if (metricsFile != null && metricsFile.toAbsolutePath().getParent() != null) {
                try {
                    Files.createDirectories(metricsFile.toAbsolutePath().getParent());
                } catch (IOException e) {
                    // A failure here only warns, so the run goes on and writing the metrics file
                    // may fail later.
                    consoleLogger().warn("Could not create the directory of '%s': %s", metricsFile, e.getMessage());
                }
            }
        }
    }

    /** When the cache work started. */
    protected static final class RunClock {
        public Instant start = Instant.now();

        public void reset() {
            start = Instant.now();
        }
    }
}
