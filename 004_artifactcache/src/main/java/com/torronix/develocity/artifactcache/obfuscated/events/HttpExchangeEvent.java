/*
 * JFR event for one HTTP request and response. It records the authority, path, method, protocol
 * and status code, then the time to first byte and the total, request and response durations. It
 * also holds the request and response sizes in bytes and whether a new connection was opened for
 * this exchange.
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
import jdk.jfr.Timespan;

@Category({"Develocity", "Network", "Armeria"})
@Description("Event that tracks low-level HTTP request and response details.")
@Label("Http Exchange")
@Name(HttpExchangeEvent.EVENT_NAME)
@StackTrace(false)
@NetworkTraced
public class HttpExchangeEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.HttpExchange";

    @Nullable
    @Label("Authority")
    @Description("The authority to connect to, e.g., the host.")
    public String authority;

    @Nullable
    @Label("Path")
    @Description("The path of the HTTP request")
    public String path;

    @Nullable
    @Label("Method")
    @Description("The HTTP method used for the request (e.g., GET, POST).")
    public String method;

    // A primitive int defaulting to 0, which no real HTTP response uses, so a recorded 0 means no
    // status was assigned.
    @Label("Status Code")
    @Description("The HTTP status code returned by the server.")
    public int statusCode;

    @Nullable
    @Label("Protocol")
    @Description("The protocol used for the HTTP request.")
    public String protocol;

    // Starts at -1 rather than 0, so an exchange with no timed first byte stays distinct from a
    // very fast one. Like the other durations, it is in nanoseconds, the Timespan default.
    @Label("Time to First Byte")
    @Description("The time taken to transfer the first byte of the response after the request started. Or -1 if not applicable.")
    @Timespan
    public long timeToFirstByte = -1;

    @Label("Total Duration")
    @Description("The total time taken for the HTTP request and response.")
    @Timespan
    public long totalDuration;

    @Label("Request Duration")
    @Description("The time taken to send the HTTP request.")
    @Timespan
    public long requestDuration;

    @Label("Response Duration")
    @Description("The time taken to receive the HTTP response.")
    @Timespan
    public long responseDuration;

    // Both lengths are bytes, the DataAmount default. They start at 0, so an unset length reads
    // the same as an empty body.
    @Label("Response Length")
    @Description("The size of the HTTP response.")
    @DataAmount
    public long responseLength;

    @Label("Request Length")
    @Description("The size of the HTTP request.")
    @DataAmount
    public long requestLength;

    // Defaults to false, so a reused connection and an exchange where this was never set look the
    // same.
    @Label("New Connection")
    @Description("Indicates whether a new connection was established for this request.")
    public boolean newConnection;
}
