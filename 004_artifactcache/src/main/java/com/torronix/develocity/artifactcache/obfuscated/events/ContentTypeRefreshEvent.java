/*
 * JFR event describing the refresh of one content element type. It records the type's name, when
 * it was first made and how large it was then, its current size, a generation counter and a
 * free-text reason.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timestamp;

@Category({"Develocity", "Refresh"})
@Description("Event that tracks the refresh of a content element type.")
@Label("Content Type Refresh")
@Name(ContentTypeRefreshEvent.EVENT_NAME)
@StackTrace(false)
public class ContentTypeRefreshEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.ContentTypeRefresh";

    @Label("Content Name")
    public String contentName;

    // Read as milliseconds since the epoch, the Timestamp default, so tools render it as a date.
    @Label("Inception Date")
    @Timestamp
    public long inceptionDate;

    // Both sizes are bytes, so comparing this with currentSize shows how much the content changed
    // since inception.
    @Label("Inception Size")
    @DataAmount
    public long inceptionSize;

    @Label("Current Size")
    @DataAmount
    public long currentSize;

    @Label("Generation")
    public int generation;

    @Label("Reason")
    public String reason;
}
