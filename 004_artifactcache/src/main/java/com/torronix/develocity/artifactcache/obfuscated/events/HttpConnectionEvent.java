/*
 * JFR event for setting up one new HTTP connection. It records the target authority and five
 * timings: acquiring the connection, waiting for a free one, resolving DNS, connecting the socket
 * and completing the TLS handshake.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Category({"Develocity", "Network", "Armeria"})
@Description("Event that tracks the establishment of an HTTP connection, including DNS resolution, socket connection, and TLS handshake durations.")
@Label("New HTTP Connection")
@Name(HttpConnectionEvent.EVENT_NAME)
@StackTrace(false)
@NetworkTraced
public class HttpConnectionEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.HttpConnection";

    @Nullable
    @Label("Authority")
    @Description("The authority to connect to, e.g., the host.")
    public String authority;

    // Timespan with no unit means nanoseconds, so every duration field here must be given in
    // nanoseconds or tools will show wrong times.
    @Label("Connection Acquisition Duration")
    @Description("The time taken to acquire the connection.")
    @Timespan
    public long connectionAcquisitionDuration;

    @Label("DNS Resolution Duration")
    @Description("The time taken to resolve the DNS.")
    @Timespan
    public long dnsResolutionDuration;

    // Measures only the wait for a connection to become available, which is separate from the full
    // acquisition time recorded above.
    @Label("Pending Acquisition Duration")
    @Description("The time spent waiting for a connection to become available.")
    @Timespan
    public long pendingAcquisitionDuration;

    @Label("Socket Connect Duration")
    @Description("The time taken to establish a socket connection.")
    @Timespan
    public long socketConnectDuration;

    // Defaults to 0, so a recorded 0 can mean the value was never set as well as a handshake that
    // took no measurable time.
    @Label("TLS Handshake Duration")
    @Description("The time taken to complete the TLS handshake.")
    @Timespan
    public long tlsHandshakeDuration;
}
