/*
 * A JFR settings event that records a command's timeout, concurrency and HTTP options, without a
 * stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Settings"})
@Description("The timeout, concurrency and HTTP options of a command.")
@Label("Cache Settings")
@Name(CacheEvent.EVENT_NAME)
@StackTrace(false)
public class CacheEvent extends Event {
    // The registered event name, used by `@Name`.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Cache";

    // Durations such as this one are stored as text, so they appear in recordings exactly as
    // formatted by whoever fills the event.
    @Label("Timeout")
    public String timeout;

    @Label("Max wait time")
    public String maxWaitTime;

    @Label("Operation timeout")
    public String operationTimeout;

    @Label("Operation concurrency")
    public int operationConcurrency;

    @Label("Operation concurrency factor")
    public double operationConcurrencyFactor;

    // The concurrency actually used, recorded next to the configured value and its factor.
    @Label("Effective operation concurrency")
    public int effectiveOperationConcurrency;

    @Label("Http version")
    public String httpVersion;

    @Label("Edge response timeout")
    public String edgeResponseTimeout;

    // The largest number of keys sent in one batch existence check.
    @Label("Max keys per batch check")
    public int maxKeysPerBatchCheck;

    @Label("Debug dump image directory")
    public String debugDumpImageDirectory;
}
