/*
 * Holds the picocli options that control reporting for a command and resolves where reports and
 * recordings go. The reporting directory defaults to '.develocity/artifact-cache' under the
 * user.home taken from the command context's properties. It is created on first use and then
 * stored in the option field, and jfrFilePath places a timestamped recording file inside it.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.enterprise.cli.CommandContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

public class ReportingOptions {

    private final CommandContext context;

    /**
     * Verbose logging flag.
     */
    @CommandLine.Option(
        names = "--verbose",
        description = "Enable verbose logging for the command."
    )
    public boolean verbose;

    @CommandLine.Option(
        names = "--reporting-directory",
        paramLabel = "<path>",
        description = "Directory to write reports and logs to (default: '<home>/.develocity/artifact-cache/')"
    )
    public @Nullable Path reportingDirectory;

    /**
     * Disable JFR profiling.
     * <p>This is useful for debugging issues with JFR profiling.</p>
     */
    @CommandLine.Option(
        names = "--disable-jfr-profiling",
        description = "Disable JFR profiling. This is useful for debugging issues with JFR profiling.",
        hidden = true
    )
    public boolean disableJfrProfiling;

    public ReportingOptions(CommandContext context) {
        this.context = context;
    }

    /**
     * Names the file '<commandName>-<current epoch millis>.jfr'. Because it goes through
     * getReportingDirectory, the directory is created as a side effect.
     */
    public Path jfrFilePath(String commandName) {
        return getReportingDirectory().resolve("%s-%d.jfr".formatted(
            commandName,
            System.currentTimeMillis()));
    }

    /**
     * The default is written back into reportingDirectory, so later calls return the same path
     * without reading user.home again. If the directory cannot be created, the error is only
     * printed to the context output and the path is still returned.
     */
    public Path getReportingDirectory() {
        if (reportingDirectory == null) {
            reportingDirectory = Path.of(context.systemProperties.getProperty("user.home"), ".develocity", "artifact-cache");
        }
        if (!Files.exists(reportingDirectory)) {
            try {
                Files.createDirectories(reportingDirectory);
            } catch (IOException e) {
                context.output.println("Could not create reporting directory: " + reportingDirectory);
                e.printStackTrace(context.output);
            }
        }
        return reportingDirectory;
    }
}
