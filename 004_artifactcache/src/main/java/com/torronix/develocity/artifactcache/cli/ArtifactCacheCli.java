/*
 * Entry point of the command line tool: picocli parses the arguments and dispatches them to the
 * store or restore subcommand, with the standard help and version options mixed in. The inherit
 * scope passes these options on to the subcommands, and the process exits with the code picocli
 * returns.
 */
package com.torronix.develocity.artifactcache.cli;

import com.torronix.develocity.artifactcache.cli.commands.RestoreCommand;
import com.torronix.develocity.artifactcache.cli.commands.StoreCommand;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;

import picocli.CommandLine;

/** The tool's top command: `store` and `restore`. */
@CommandLine.Command(
    name = "develocity-artifact-cache",
    description = "Stores and restores the caches of build tools in the Develocity Artifact and Setup cache",
    scope = CommandLine.ScopeType.INHERIT,
    mixinStandardHelpOptions = true,
    versionProvider = ArtifactCacheCli.Version.class,
    subcommands = {StoreCommand.class, RestoreCommand.class, CommandLine.HelpCommand.class}
)
public class ArtifactCacheCli implements Runnable {

    // Injected by picocli; gives run the command line of this command, so the error message comes
    // with its usage.
    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        // execute reports a ParameterException thrown by run, showing its message and usage, and
        // returns a nonzero code that becomes the exit status.
        System.exit(new CommandLine(new ArtifactCacheCli()).execute(args));
    }

    /** Without a subcommand, the usage is shown and the command fails. */
    @Override
    public void run() {
        throw new CommandLine.ParameterException(spec.commandLine(), "Missing required subcommand");
    }

    static class Version implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            // When no version can be loaded, the output reads unknown in place of a version.
            return new String[] {"develocity-artifact-cache " + VersionLoader.loadVersion().orElse("unknown")};
        }
    }
}
