/*
 * Checks the handshake returned by a deployment against this CLI's API version, then reports the
 * outcome through the console logger. Callers reach it through warnIfOutdated, which supplies the
 * client API version computed once at class load, or through checkHandshake, which takes any
 * client version. Only the UPGRADE_RECOMMENDED and INCOMPATIBLE statuses lead anywhere, and every
 * other status returns silently. If the parsed versions do not bear out the deployment's claim,
 * the code logs an error and carries on. It throws only when the versions confirm an
 * incompatibility, inside checkVersionFloor or checkMajorVersion.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.cli.exception.ExceptionFactory;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Optional;

final class ApiVersionWarnings {

    /**
     * Help link used in the message for a CLI whose major API version is higher than the
     * deployment's.
     */
    private static final String UPGRADE_HELP_URL = "https://docs.example/help/artifact-cache-cli-troubleshooting-deployment-too-old";

    /**
     * Client API version taken from EdgeCacheClient.CLIENT_IDENTITY; it is empty when that
     * identity is empty, and describeClientVersion then shows it as "unknown".
     */
    private static final Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion> CLIENT_API_VERSION =
        EdgeCacheClient.CLIENT_IDENTITY.map(com.torronix.develocity.artifactcache.obfuscated.handshake.ClientIdentity::clientVersion);

    /**
     * CLI version text placed in every warning and exception message built here, read once when
     * the class loads.
     */
    private static final String CLIENT_VERSION = EdgeCacheClient.cliVersionOrUnknown();

    /**
     * Passes the class-level client API version to checkHandshake, so callers do not supply it.
     */
    static void warnIfOutdated(com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake handshake, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion, com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger consoleLogger) {
        checkHandshake(handshake, CLIENT_API_VERSION, edgeVersion, consoleLogger);
    }

    /**
     * For UPGRADE_RECOMMENDED, the server's API version is parsed first. If it cannot be parsed,
     * an error is logged. If the client version is unknown or isBelow the server's, the upgrade
     * warning is logged. Otherwise the recommendation contradicts the versions, and an error is
     * logged. For INCOMPATIBLE with a null or unrecognized reason, only a warning is logged. A
     * known reason goes on to handleIncompatible, the only path here that can throw.
     */
    static void checkHandshake(com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake handshake, Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion> clientApiVersion, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion, com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger consoleLogger) {
        var status = handshake.status();
        if (status == com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeStatus.UPGRADE_RECOMMENDED) {
            var serverApiVersion = parseApiVersion(handshake.serverApiVersion());
            if (serverApiVersion.isEmpty()) {
                consoleLogger.error(
                    "This Develocity deployment recommended an upgrade, " +
                        "but its reported API version (%s) could not be verified. Proceeding anyway.",
                    describeUnparsed(handshake.serverApiVersion())
                );
            } else if (clientApiVersion.isEmpty() || clientApiVersion.get().isBelow(serverApiVersion.get())) {
                // An unknown client version is treated like an older one, so the user still gets
                // the upgrade advice.
                consoleLogger.warn(
                    "This Artifact Cache CLI version %s (api %s) is older than this Develocity deployment (Edge %s, api %s) recommends. Consider upgrading. See %s for details.",
                    CLIENT_VERSION,
                    describeClientVersion(clientApiVersion),
                    EdgeCacheClient.describeEdgeVersion(edgeVersion),
                    serverApiVersion.get().asString(),
                    "https://docs.example/help/artifact-cache-cli-troubleshooting"
                );
            } else {
                // Reached when isBelow is false, for example when both sides parse to the same
                // version; nothing is thrown.
                consoleLogger.error(
                    "This Develocity deployment recommended an upgrade (api %s), but this Artifact Cache CLI's api version (%s) is not older than it. Proceeding anyway.",
                    serverApiVersion.get().asString(),
                    describeClientVersion(clientApiVersion)
                );
            }
        } else if (status == com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeStatus.INCOMPATIBLE) {
            var reason = handshake.reason();
            // The null test comes first, so isKnown is never called on null; an unrecognized
            // reason only warns and never throws.
            if (reason == null || !reason.isKnown()) {
                consoleLogger.warn(
                    "This Artifact Cache CLI version %s (api %s) received an incompatible handshake from this Develocity deployment (Edge %s) for a reason it does not recognize (%s). Consider upgrading. See %s for details.",
                    CLIENT_VERSION,
                    describeClientVersion(clientApiVersion),
                    EdgeCacheClient.describeEdgeVersion(edgeVersion),
                    EdgeCacheClient.describeHandshakeReason(reason),
                    "https://docs.example/help/artifact-cache-cli-troubleshooting"
                );
            } else {
                handleIncompatible(reason, handshake, clientApiVersion, edgeVersion, consoleLogger);
            }
        }
    }

    /**
     * Both checks below need a concrete client version to compare, so an unknown one ends with an
     * error log and no exception. VERSION_FLOOR_VIOLATED compares against the handshake's minimum
     * client version. Every other known reason is handled as a major-version mismatch against the
     * server's API version.
     */
    private static void handleIncompatible(com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason reason, com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake handshake, Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion> clientApiVersion, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion, com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger consoleLogger) {
        if (clientApiVersion.isEmpty()) {
            consoleLogger.error(
                "This Artifact Cache CLI's own api version could not be determined for an incompatible handshake. Proceeding anyway."
            );
            return;
        }
        if (reason == com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason.VERSION_FLOOR_VIOLATED) {
            checkVersionFloor(handshake.minClientApiVersion(), clientApiVersion.get(), edgeVersion, consoleLogger);
        } else {
            checkMajorVersion(handshake.serverApiVersion(), clientApiVersion.get(), edgeVersion, consoleLogger);
        }
    }

    /**
     * Throws only when the minimum parses and the client isBelow it. An unparseable minimum, or a
     * client that is not below it, means the server's claim is not borne out, so only an error is
     * logged.
     */
    private static void checkVersionFloor(@Nullable
    String minClientApiVersion, com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion clientApiVersion, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion, com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger consoleLogger) {
        var minApiVersion = parseApiVersion(minClientApiVersion);
        if (minApiVersion.isEmpty()) {
            consoleLogger.error(
                "This Develocity deployment reported a version floor violation, " +
                    "but its minimum client API version (%s) could not be verified. Proceeding anyway.",
                describeUnparsed(minClientApiVersion)
            );
        } else if (!clientApiVersion.isBelow(minApiVersion.get())) {
            consoleLogger.error(
                "This Develocity deployment reported a version floor violation, " +
                    "but this Artifact Cache CLI's api version (%s) is not below the deployment's reported minimum (%s). Proceeding anyway.",
                clientApiVersion.asString(),
                minApiVersion.get().asString()
            );
        } else {
            // fromMessage builds the exception and this line throws it, which ends the whole
            // handshake check.
            throw ExceptionFactory.fromMessage(
                "This Artifact Cache CLI version %s (api %s) is below the minimum API version (api %s) this Develocity deployment (Edge %s) currently accepts. Upgrade the Artifact Cache CLI. See %s for details.".formatted(
                    CLIENT_VERSION,
                    clientApiVersion.asString(),
                    minApiVersion.get().asString(),
                    EdgeCacheClient.describeEdgeVersion(edgeVersion),
                    "https://docs.example/help/artifact-cache-cli-troubleshooting-cli-version-too-old"
                )
            );
        }
    }

    /**
     * Compares only getMajor of the two versions. Equal majors contradict the mismatch claim and
     * are only logged; different majors throw with the text from describeMismatch. For example,
     * client major 3 against server major 2 throws, while 2 against 2 only logs.
     */
    private static void checkMajorVersion(@Nullable
    String serverApiVersion, com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion clientApiVersion, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion, com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger consoleLogger) {
        var serverApiVersionVersion = parseApiVersion(serverApiVersion);
        if (serverApiVersionVersion.isEmpty()) {
            consoleLogger.error(
                "This Develocity deployment reported an incompatible handshake (%s), but the server's reported API version (%s) could not be verified. Proceeding anyway.",
                com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason.VERSION_MAJOR_MISMATCH,
                describeUnparsed(serverApiVersion)
            );
        } else if (clientApiVersion.getMajor() == serverApiVersionVersion.get().getMajor()) {
            consoleLogger.error(
                "This Develocity deployment reported an incompatible handshake (%s), " +
                    "but this Artifact Cache CLI's api version (%s) is not on a different major version than the deployment's reported api version (%s). Proceeding anyway.",
                com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason.VERSION_MAJOR_MISMATCH,
                clientApiVersion.asString(),
                serverApiVersionVersion.get().asString()
            );
        } else {
            throw ExceptionFactory.fromMessage(describeMismatch(serverApiVersionVersion.get(), clientApiVersion, edgeVersion));
        }
    }

    /**
     * Returns the version held by the result of ClientVersion.parse, or empty when parsing throws
     * IllegalStateException; any other exception passes through to the caller.
     */
    private static Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion> parseApiVersion(@Nullable
    String apiVersion) {
        try {
            return Optional.of(com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion.parse(apiVersion).version());
        } catch (IllegalStateException _) {
            return Optional.empty();
        }
    }

    /**
     * Chooses the advice by which side has the higher major. Client major 3 against server major 2
     * says to upgrade the deployment and links UPGRADE_HELP_URL; client major 1 against server
     * major 2 says to upgrade the CLI. Equal majors never get here, because checkMajorVersion only
     * logs in that case.
     */
    private static String describeMismatch(com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion serverApiVersion, com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion clientApiVersion, Optional<com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion> edgeVersion) {
        String deployment = EdgeCacheClient.describeEdgeVersion(edgeVersion);
        if (clientApiVersion.getMajor() > serverApiVersion.getMajor()) {
            return "This Artifact Cache CLI version %s (api %s) is newer than what this Develocity deployment supports (Edge %s, api %s). Upgrade Develocity and the Edge deployment, not the CLI. See %s for details.".formatted(
                CLIENT_VERSION,
                clientApiVersion.asString(),
                deployment,
                serverApiVersion.asString(),
                UPGRADE_HELP_URL
            );
        } else {
            return "This Artifact Cache CLI version %s (api %s) is on an incompatible major API version with this Develocity deployment (Edge %s, api %s). Upgrade the Artifact Cache CLI. See %s for details.".formatted(
                CLIENT_VERSION,
                clientApiVersion.asString(),
                deployment,
                serverApiVersion.asString(),
                "https://docs.example/help/artifact-cache-cli-troubleshooting-cli-version-too-old"
            );
        }
    }

    /**
     * Separates a missing value (null gives "unknown") from one that was present but failed to
     * parse (anything else gives "unparseable"); the raw text is never echoed.
     */
    private static String describeUnparsed(@Nullable
    String version) {
        return version == null ? "unknown" : "unparseable";
    }

    private static String describeClientVersion(Optional<com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion> clientApiVersion) {
        return clientApiVersion.map(com.torronix.develocity.artifactcache.obfuscated.versioning.Versioned::asString).orElse("unknown");
    }

    private ApiVersionWarnings() {}
}
