/*
 * A JFR settings event with a store command's options: dry run, image name, which caches are
 * enabled, snapshot inclusion, and each tool's home or repository path.
 */
package com.torronix.develocity.artifactcache.obfuscated.events;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

@Category({"Develocity", "Settings"})
@Description("The options of a store command.")
@Label("Store Settings")
@Name(CommitEvent.EVENT_NAME)
@StackTrace(false)
public class CommitEvent extends Event {
    // The name under which this event appears in recordings.
    public static final String EVENT_NAME = "com.torronix.develocity.artifactcache.cli.Commit";

    @Label("Dry run")
    public boolean dryRun;

    @Label("Image name")
    public String imageName;

    // The two cache flags are recorded separately, so a recording shows which caches the store
    // covered.
    @Label("Artifact cache enabled")
    public boolean artifactCacheEnabled;

    @Label("Setup cache enabled")
    public boolean setupCacheEnabled;

    @Label("Include snapshot dependencies")
    public boolean includeSnapshotDependencies;

    // Each tool location below is stored as a plain string path.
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
}
