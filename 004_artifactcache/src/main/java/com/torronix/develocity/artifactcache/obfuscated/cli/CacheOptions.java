/*
 * Holds the picocli options that bound timing, parallelism and HTTP protocol choice, and derives
 * the values that other code reads from them. effectiveMaxWaitTime and
 * effectiveOperationConcurrency fill in values left unset or at zero, validate checks that the
 * durations are positive, httpVersion picks one of three policies, and reportTelemetry records raw
 * and derived values in a CacheEvent. Picocli must populate the fields first: the Duration fields
 * start out null, and these methods dereference them.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationChain;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.CacheEvent;
import com.torronix.develocity.artifactcache.obfuscated.support.HttpVersionPolicy;

import java.nio.file.Path;
import java.time.Duration;

import picocli.CommandLine;

public class CacheOptions {

    @CommandLine.Option(
        names = "--timeout",
        paramLabel = "<duration>",
        description = "Time to wait for the command to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT10M")
    public Duration timeout;

    /**
     * When unset it stays null; effectiveMaxWaitTime then uses timeout in its place, while
     * telemetry still records the null.
     */
    @CommandLine.Option(
        names = "--max-wait-time",
        paramLabel = "<duration>",
        description = "Max wait time an operation can spent in the operation timeout bulkhead (set to --timeout by default)",
        hidden = true)
    @Nullable
    public Duration maxWaitTime;

    @CommandLine.Option(
        names = "--operation-timeout",
        paramLabel = "<duration>",
        description = "Time to wait for an individual operation to complete, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT60S"
    )
    public Duration operationTimeout;

    /**
     * Zero or any negative value makes effectiveOperationConcurrency derive the count from
     * processors and the factor.
     */
    @CommandLine.Option(
        names = "--operation-concurrency",
        paramLabel = "<number>",
        description = "The maximum integer number of parallel operations to run (by default, or if set to 0: number of processors * operation-concurrency-factor)",
        defaultValue = "0"
    )
    public int operationConcurrency;

    /**
     * Read only when operationConcurrency is zero or negative.
     */
    @CommandLine.Option(
        names = "--operation-concurrency-factor",
        paramLabel = "<number>",
        description = "A factor to multiply the number of processors with to determine the operation concurrency (default: '${DEFAULT-VALUE}')",
        defaultValue = "1.0"
    )
    public double operationConcurrencyFactor;

    @CommandLine.Option(
        names = "--http1-compatibility-mode",
        hidden = true,
        description = "If enabled, it doesn't assume HTTP/2 support on the route to the Develocity Edge server.",
        defaultValue = "false"
    )
    boolean http1CompatibilityMode;

    /**
     * Takes precedence over http1CompatibilityMode when both are set.
     */
    @CommandLine.Option(
        names = "--http1-preferred",
        hidden = true,
        description = "If enabled, it tries to use HTTP/1 and does not attempt to upgrade.",
        defaultValue = "false"
    )
    boolean http1Preferred;

    @CommandLine.Option(
        names = "--edge-response-timeout",
        hidden = true,
        description = "Time to wait for a response from the Edge, in ISO-8601 format (default: '${DEFAULT-VALUE}')",
        defaultValue = "PT60S"
    )
    public Duration edgeResponseTimeout;

    @CommandLine.Option(
        names = "--use-batched-operations",
        hidden = true,
        description = "If enabled, it uses batched operations to reduce the number of requests (default: '${DEFAULT-VALUE}')",
        defaultValue = "false"
    )
    @Deprecated(forRemoval = true)
    public boolean useBatchedOperations;

    @CommandLine.Option(
        names = "--max-keys-per-batch-check",
        paramLabel = "<number>",
        description = "The maximum integer number of keys to check per batch request when using batched operations (default: '${DEFAULT-VALUE}')",
        defaultValue = "50000",
        hidden = true
    )
    public int maxKeysPerBatchCheck;

    @CommandLine.Option(
        names = "--debug-dump-image-directory",
        paramLabel = "<path>",
        description = "If set, the image of the cache request will be dumped to the given directory (for debugging purposes only)",
        hidden = true
    )
    @Nullable
    public Path debugDumpImageDirectory;

    public Duration effectiveMaxWaitTime() {
        return maxWaitTime == null ? timeout : maxWaitTime;
    }

    public int effectiveOperationConcurrency() {
        // Example: 8 processors with factor 1.0 give 8, and 3 processors with factor 2.5 give 7
        // (7.5 truncated). With 4 processors and factor 0.1 the product 0.4 truncates to 0 and is
        // raised to 1. The processor count is read again on each call.
        return operationConcurrency > 0
            ? operationConcurrency
            : Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * operationConcurrencyFactor));
    }

    public ValidationChain<CacheOptions> validate() {
        // Checks run in this order. When --max-wait-time is unset, the second check repeats the
        // first on the same timeout value.
        return ValidationChain.of(this)
            .check(options -> options.timeout.isPositive(), options -> "--timeout has to be positive but was " + options.timeout)
            .check(options -> options.effectiveMaxWaitTime().isPositive(), options -> "--max-wait-time has to be positive but was " + options.effectiveMaxWaitTime())
            .check(options -> options.operationTimeout.isPositive(), options -> "--operation-timeout has to be positive but was " + options.operationTimeout)
            .check(options -> options.edgeResponseTimeout.isPositive(), options -> "--edge-response-timeout has to be positive but was " + options.edgeResponseTimeout);
    }

    public HttpVersionPolicy httpVersion() {
        // Example: both flags true gives HTTP1_PREFERRED; neither gives HTTP2_PRIOR_KNOWLEDGE.
        return http1Preferred ? HttpVersionPolicy.HTTP1_PREFERRED
            : http1CompatibilityMode ? HttpVersionPolicy.HTTP1_COMPATIBILITY : HttpVersionPolicy.HTTP2_PRIOR_KNOWLEDGE;
    }

    public void reportTelemetry() {
        CacheEvent cacheEvent = new CacheEvent();
        // Fields are filled and committed only when shouldCommit is true, so otherwise the derived
        // concurrency and the string conversions are skipped.
        if (cacheEvent.shouldCommit()) {
            cacheEvent.timeout = timeout.toString();
            // Records the raw value, null when unset, rather than the effective one, just as
            // operationConcurrency is stored raw beside the effective count.
            cacheEvent.maxWaitTime = maxWaitTime == null ? null : maxWaitTime.toString();
            cacheEvent.operationTimeout = operationTimeout.toString();
            cacheEvent.operationConcurrency = operationConcurrency;
            cacheEvent.operationConcurrencyFactor = operationConcurrencyFactor;
            cacheEvent.effectiveOperationConcurrency = effectiveOperationConcurrency();
            cacheEvent.httpVersion = httpVersion().name();
            cacheEvent.edgeResponseTimeout = edgeResponseTimeout.toString();
            cacheEvent.maxKeysPerBatchCheck = maxKeysPerBatchCheck;
            cacheEvent.debugDumpImageDirectory = debugDumpImageDirectory == null ? null : debugDumpImageDirectory.toString();
            cacheEvent.commit();
        }
    }
}
