/*
 * JFR event recording a check-in with the preferred Edge: when the JWT was issued and when it
 * expires, whether each of the two caches is enabled, and the protocol and attempt number. Code
 * typed against AttemptAware fills in those last two through the setters. Like every event here,
 * it records no stack trace, and JFR names it after EVENT_NAME.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Network"})
@Description("Event that tracks the check-in with the preferred Edge.")
@Label("Check In")
@Name(CheckInEvent.EVENT_NAME)
@StackTrace(false)
@NetworkTraced
public class CheckInEvent extends Event implements AttemptAware {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.CheckIn";

    // Timestamp with no unit means milliseconds since the epoch, so tools show both JWT fields as
    // dates.
    @Label("JWT issued at")
    @Timestamp
    public long jwtIssuedAt;

    @Label("JWT expires at")
    @Timestamp
    public long jwtExpiresAt;

    @Label("Is Artifact Cache enabled")
    public boolean artifactCacheEnabled;

    @Label("Is Setup Cache enabled")
    public boolean setupCacheEnabled;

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
