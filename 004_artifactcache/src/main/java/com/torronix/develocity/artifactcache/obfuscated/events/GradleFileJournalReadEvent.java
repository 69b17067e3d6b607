/*
 * JFR event for reading the Gradle file access journal. It records whether the journal was found,
 * its size in bytes, how many entries it held, and any error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Cache"})
@Description("Event that tracks the reading of the Gradle file access journal.")
@Label("Gradle File Journal Read")
@Name(GradleFileJournalReadEvent.EVENT_NAME)
@StackTrace(false)
public class GradleFileJournalReadEvent extends Event {
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.GradleFileJournalRead";

    @Label("Found Journal")
    public boolean foundJournal = false;

    // Both fileSize and entryCount start at -1, so a journal that was never read stays distinct
    // from an empty one, which would record 0.
    @Label("File Size")
    @DataAmount
    public long fileSize = -1;

    @Label("Entry Count")
    public int entryCount = -1;

    @Label("Error Message")
    public String errorMessage = null;
}
