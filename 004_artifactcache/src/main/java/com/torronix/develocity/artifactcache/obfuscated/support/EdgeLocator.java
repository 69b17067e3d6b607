/*
 * Resolves the Edge node that a cache client talks to and builds the client for it. connect reads
 * the access-key variable from the given environment, gets a location from locate, then picks the
 * host whose key to use and passes the location and token to EdgeCacheClient. locate takes the
 * Edge address given directly when there is one, and otherwise calls discover, which checks in
 * with the server and reads the Edge from the check-in payload. Every failure along the discovery
 * path surfaces as an ArtifactCacheException naming the server address.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.checkin.CheckInException;
import com.torronix.develocity.artifactcache.obfuscated.checkin.DefaultBuildAgentCheckIn;
import com.torronix.develocity.artifactcache.obfuscated.checkin.DefaultBuildAgentCheckInAction;
import com.torronix.develocity.artifactcache.obfuscated.cli.CacheOptions;
import com.torronix.develocity.artifactcache.obfuscated.cli.ServerOptions;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.events.EdgeLocatorEvent;
import com.torronix.develocity.artifactcache.obfuscated.feedback.FeedbackReporter;
import com.torronix.develocity.artifactcache.obfuscated.http.ConnectionSpec;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.payload.CheckInPayload;
import com.torronix.develocity.artifactcache.obfuscated.remote.EdgeServer;
import com.torronix.develocity.artifactcache.obfuscated.request.RequestSpec;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;

import java.util.Map;

/**
 * Finds the Edge node of a run, the one given with --dv-edge or the one that the server given with
 * --dv-server names at check-in, and connects a client to it. The access key, from the
 * environment, is the one of the server's host, or of the Edge's host when it is given directly.
 */
final class EdgeLocator {

    static EdgeCacheClient connect(ServerOptions serverOptions, CacheOptions cacheOptions, ConsoleLogger logger, FeedbackReporter feedback, Map<String, String> environment) {
        String accessKeys = environment.get(AccessKeyRegistry.ACCESS_KEY_VARIABLE);
        EdgeLocation location = locate(serverOptions, cacheOptions, accessKeys, feedback);
        // When a server address is set, its host chooses the key even though the client then talks
        // to the Edge; the Edge's own host is used only when the Edge was given directly.
        ServerAddress keyHost = serverOptions.getServerAddress() != null ? serverOptions.getServerAddress() : location.address();
        // A host with no matching key gives an empty token through orElse, so the client is still
        // built instead of the lookup failing here.
        String token = new AccessKeyRegistry().find(keyHost.getHost(), accessKeys).orElse("");
        return new EdgeCacheClient(location, token, cacheOptions.httpVersion(), cacheOptions.edgeResponseTimeout,
            new EntitlementVerifier(), logger, serverOptions.allowUntrustedServer);
    }

    private static EdgeLocation locate(ServerOptions serverOptions, CacheOptions cacheOptions, @Nullable String accessKeys, FeedbackReporter feedback) {
        EdgeLocatorEvent event = new EdgeLocatorEvent();
        // The event is begun before the lookup, so its span covers discovery time, including a
        // check-in that fails.
        event.begin();
        ServerAddress server = serverOptions.getServerAddress();
        EdgeLocation location = null;
        try {
            location = serverOptions.getEdgeAddress() != null
                ? EdgeLocation.of(serverOptions.getEdgeAddress())
                : discover(server, new RequestSpec.Settings(cacheOptions.edgeResponseTimeout, serverOptions.allowUntrustedServer), accessKeys, feedback);
            return location;
        } finally {
            // The finally block runs on success and on exception alike; when discover throws,
            // location is still null and the event is committed with no Edge address.
            if (event.shouldCommit()) {
                event.dvAddress = server == null ? null : server.toString();
                event.edgeAddress = location == null ? null : location.address().toString();
                event.commit();
            }
        }
    }

    private static EdgeLocation discover(ServerAddress server, RequestSpec.Settings settings, @Nullable String accessKeys, FeedbackReporter feedback) {
        DefaultBuildAgentCheckInAction action;
        try {
            // An IllegalArgumentException from building the connection spec or the action is
            // rethrown with the server appended, so the message says which address was refused.
            action = new DefaultBuildAgentCheckInAction(new ConnectionSpec(server, accessKeys, settings));
        } catch (IllegalArgumentException e) {
            throw new ArtifactCacheException(e.getMessage() + ": " + server);
        }
        DefaultBuildAgentCheckIn checkIn = new DefaultBuildAgentCheckIn(new AccessKeyRegistry(), null, feedback);
        checkIn.initiate(action);
        CheckInResult result;
        try {
            // A CheckInException is turned into a result as well, so both kinds of failure reach
            // the single failure check below.
            result = checkIn.getResult();
        } catch (CheckInException e) {
            result = e.toCheckInResult();
        }
        if (result.failure() != null) {
            // The original failure is kept as the cause, so its stack trace stays attached to the
            // error the CLI reports.
            throw new ArtifactCacheException("Check-in with the server at %s failed: %s".formatted(server, result.failure().getMessage()), result.failure());
        }
        // Optional.map gives empty both when there is no payload and when the payload's edge is
        // null, so either case ends here with its own message instead of a null location.
        EdgeServer edge = result.payload().map(CheckInPayload::edge)
            .orElseThrow(() -> new ArtifactCacheException("The server at %s names no Edge node for this build agent".formatted(server)));
        feedback.info("Check-in with the server at %s: using Edge %s at %s".formatted(server, edge.displayName(), edge.url()));
        // The Edge URL is parsed into a ServerAddress, so location.address() works the same for a
        // discovered Edge as for one given with --dv-edge; the EdgeServer is kept alongside it.
        return new EdgeLocation(ServerAddress.parse(edge.url().toString()), edge);
    }

    private EdgeLocator() {}
}
