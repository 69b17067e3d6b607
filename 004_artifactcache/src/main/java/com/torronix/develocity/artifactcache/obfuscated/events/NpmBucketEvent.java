/*
 * A JFR store event for reading one npm index bucket for its newest integrity: the bucket's file
 * name, size and the number of lines inspected.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Store"})
@Description("Reading one npm index bucket for its newest integrity.")
@Label("npm Index Bucket Read")
@Name(NpmBucketEvent.EVENT_NAME)
@StackTrace(false)
public class NpmBucketEvent extends Event {
    // Registered as this event's name through `@Name`.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmBucket";

    @Label("File name")
    public String fileName;

    @Label("Size bytes")
    public long sizeBytes;

    // The number of lines read before the read ended.
    @Label("Lines inspected")
    public int linesInspected;
}
