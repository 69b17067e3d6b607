/*
 * JFR event for reading the Maven file access journal, recording the journal's file name, its
 * entry count and any error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of the Maven file access journal.")
@Label("Maven File Journal Read")
@Name(MavenFileJournalReadEvent.EVENT_NAME)
@StackTrace(false)
public class MavenFileJournalReadEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.MavenFileJournalRead";

    @Label("File Name")
    @Nullable
    public String fileName = null;

    // Starts at -1, so a journal that was never read stays distinct from one read with no entries.
    // The two strings likewise stay null until set.
    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public String errorMessage = null;
}
