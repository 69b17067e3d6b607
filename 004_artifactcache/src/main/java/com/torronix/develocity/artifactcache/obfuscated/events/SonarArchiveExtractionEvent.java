/*
 * A Java Flight Recorder event for extracting the archives of one restored SonarQube cache entry.
 * It records the directory, how many archives and bytes were extracted, and whether extraction
 * failed, and it is filed under Develocity Restore without a stack trace.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Restore"})
@Description("Extracting the archives of a restored SonarQube cache entry.")
@Label("SonarQube Archive Extraction")
@Name(SonarArchiveExtractionEvent.EVENT_NAME)
@StackTrace(false)
public class SonarArchiveExtractionEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.SonarArchiveExtraction";

    @Label("Directory")
    public String directory;

    @Label("Extracted archives")
    public int extractedArchives;

    @Label("Extracted bytes")
    public long extractedBytes;

    @Label("Failed")
    public boolean failed;
}
