/*
 * Holds the picocli options that locate the Develocity server or Edge and control TLS trust and
 * metrics output. validate requires exactly one of --dv-server and --dv-edge, and checks that the
 * given URL parses. The getters parse the URL once and keep the result, so a URL parsed during
 * validation is reused afterwards. commitSettings records the raw option values in an
 * EdgeOptionsEvent.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeOptionsEvent;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.validation.ValidationChain;

import java.nio.file.Path;

import picocli.CommandLine;

public class ServerOptions {

    /**
     * Parsed forms of serverUrl and edgeUrl, filled on the first successful getter call; they stay
     * null while the URL is unset or fails to parse.
     */
    private @Nullable ServerAddress serverAddress;
    private @Nullable ServerAddress edgeAddress;

    @CommandLine.Option(
            names = "--local-cache-directory",
            paramLabel = "<path>",
            hidden = true,
            description = "Location of the local directory representing the remote Edge storage. Used for testing."
    )
    public @Nullable Path localCacheDirectory;

    @CommandLine.Option(
        names = "--dv-server",
        paramLabel = "<url>",
        description = "The Develocity server URL"
    )
    public @Nullable String serverUrl;

    @CommandLine.Option(
        names = "--dv-edge",
        paramLabel = "<url>",
        description = "The Develocity Edge URL. When specified, the CLI connects directly to this Edge instead of " +
            "automatically discovering the user's preferred Edge location."
    )
    public @Nullable String edgeUrl;

    @CommandLine.Option(
            names = "--allow-untrusted-server",
            description = "Set to 'true' to allow an untrusted SSL communication"
    )
    public boolean allowUntrustedServer;

    @CommandLine.Option(
            names = "--cache-metrics-file",
            paramLabel = "< file>",
            description = "If set, stores cache metrics to this file."
    )
    public @Nullable Path cacheMetricsFile;

    /**
     * The first two checks together allow exactly one URL: neither fails the first check, and both
     * fail the second. Parsing is checked only for the URL that is present, through the getters,
     * so a success also fills the cached address.
     */
    public ValidationChain<ServerOptions> validate() {
        return ValidationChain.of(this)

            .check(
                self -> self.serverUrl != null || self.edgeUrl != null,
                self -> "Missing required option: either --dv-server or --dv-edge must be specified"
            )

            .check(
                self -> self.serverUrl == null || self.edgeUrl == null,
                self -> "Both --dv-server and --dv-edge cannot be specified at the same time"
            )

            .check(
                self -> self.serverUrl == null || isParsable(self::getServerAddress),
                self -> "Unable to parse --dv-server address: " + self.serverUrl
            )

            .check(
                self -> self.edgeUrl == null || isParsable(self::getEdgeAddress),
                self -> "Unable to parse --dv-edge address: " + self.edgeUrl
            )
            ;
    }

    /**
     * Only IllegalArgumentException counts as unparsable; any other exception from the runnable
     * propagates out of validate.
     */
    private static boolean isParsable(Runnable runnable) {
        try {
            runnable.run();
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Parses lazily and caches the result. A later change to serverUrl does not replace an address
     * that was already cached. A parse failure leaves the cache null, so the next call parses
     * again and throws again.
     */
    public @Nullable ServerAddress getServerAddress() {
        if (serverUrl != null && serverAddress == null) {
            serverAddress = ServerAddress.parse(serverUrl);
        }
        return serverAddress;
    }

    public @Nullable ServerAddress getEdgeAddress() {
        if (edgeUrl != null && edgeAddress == null) {
            edgeAddress = ServerAddress.parse(edgeUrl);
        }
        return edgeAddress;
    }

    /**
     * The event's fields are filled only when it should be committed; URLs are recorded as given,
     * and paths are recorded as strings or null.
     */
    public void commitSettings() {
        EdgeOptionsEvent event = new EdgeOptionsEvent();
        if (event.shouldCommit()) {
            event.localCacheDirectory = localCacheDirectory == null ? null : localCacheDirectory.toString();
            event.serverUrl = serverUrl;
            event.edgeUrl = edgeUrl;
            event.allowUntrustedServer = allowUntrustedServer;
            event.cacheMetricsFile = cacheMetricsFile == null ? null : cacheMetricsFile.toString();
            event.commit();
        }
    }
}
