/*
 * A JFR store event for reading one journal file of the npm hook: its type, file name, number of
 * entries and any error.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Store"})
@Description("Reading one npm journal file of the npm hook.")
@Label("npm Journal Read")
@Name(NpmJournalEvent.EVENT_NAME)
@StackTrace(false)
public class NpmJournalEvent extends Event {
    // This is the name that recordings show.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.NpmJournal";

    @Label("Journal type")
    public String journalType;

    @Label("File name")
    public String fileName;

    // The number of entries read from the file.
    @Label("Entry count")
    public int entryCount;

    // Set when the read failed.
    @Label("Error")
    public String error;
}
