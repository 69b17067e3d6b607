/*
 * A Java Flight Recorder event that records the options one restore command ran with, one field
 * per option, committed without a stack trace. Flags are booleans, while paths, refresh settings
 * and image names are kept as text.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Settings"})
@Description("The options of a restore command.")
@Label("Restore Settings")
@Name(RestoreSettings.EVENT_NAME)
@StackTrace(false)
public class RestoreSettings extends Event {
    // Given to @Name, so this string, not the class name, identifies the event type in a
    // recording, and changing it gives the event a new identity.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.RestoreSettings";

    @Label("Dry run")
    public boolean dryRun;

    @Label("Artifact cache enabled")
    public boolean artifactCacheEnabled;

    @Label("Setup cache enabled")
    public boolean setupCacheEnabled;

    // Homes are kept as text, so a home that is not set stays null.
    @Label("Gradle home")
    public String gradleHome;

    @Label("Maven home")
    public String mavenHome;

    @Label("Maven repository")
    public String mavenRepository;

    @Label("Npm home")
    public String npmHome;

    @Label("Pip home")
    public String pipHome;

    @Label("Playwright home")
    public String playwrightHome;

    @Label("Sonar home")
    public String sonarHome;

    @Label("Cypress home")
    public String cypressHome;

    @Label("Refresh now")
    public boolean refreshNow;

    @Label("Refresh every period")
    public String refreshEveryPeriod;

    @Label("Refresh every generation")
    public String refreshEveryGeneration;

    @Label("Refresh on size limit delta")
    public String refreshOnSizeLimitDelta;

    @Label("Refresh on size limit percent")
    public String refreshOnSizeLimitPercent;

    @Label("Image names")
    public String imageNames;
}
