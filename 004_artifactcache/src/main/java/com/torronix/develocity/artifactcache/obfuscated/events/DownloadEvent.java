/*
 * JFR event for downloading one cache entry from remote storage. It holds the cache key, the bytes
 * transferred and a failure flag, plus the protocol and attempt number that AttemptAware callers
 * set through the two setters.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Network"})
@Description("Event that tracks the download of a cache entry from the remote storage.")
@Label("Cache Download")
@Name(DownloadEvent.EVENT_NAME)
@StackTrace(false)
@NetworkTraced
public class DownloadEvent extends Event implements AttemptAware {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Download";

    @Nullable
    @Label("Cache Key")
    public String cacheKey;

    // Starts at -1, so a recorded -1 marks a download whose byte count was never set, which
    // differs from a real zero-byte transfer.
    @Label("Transferred")
    @DataAmount
    public long transferred = -1;

    // Covers both a thrown exception and a non-OK status, so it cannot tell which of the two
    // happened.
    @Label("Failed")
    @Description("Indicates if the download operation failed either with an exception or a non-OK error code.")
    public boolean failed;

    @Nullable
    @Label("Protocol")
    public String protocol;

    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Label("Attempt")
    public int attempt = 0;

    @Override
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }
}
