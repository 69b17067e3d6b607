/*
 * Builds the CliException reported when an entitlement check on an Edge sign-in response fails.
 * buildEdgeException takes the host from the optional Edge location, describes the Edge from its
 * version and host, then joins a reason sentence and a remediation sentence, both picked by the
 * exception's reason. The EntitlementException is kept as the cause.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.cli.exception.CliException;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementException;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion;

import java.util.Optional;

/**
 * Assembles the user-facing entitlement-failure diagnostics.
 */
final class ErrorMessages2 {

    // Captured once; only used inside error paths.
    private static final String cliName = EdgeCacheClient.cliVersionOrUnknown();

    private ErrorMessages2() {
    }

    static CliException buildEdgeException(
            EntitlementException exception,
            Optional<EdgeVersion> edgeVersion,
            Optional<EdgeLocation> edgeLocation) {
        // Host is empty when no Edge location is known, which switches both the Edge description
        // and the remediation advice to their host-free wording.
        Optional<String> host = edgeLocation.map(location -> location.address().getHost());
        String edge = describeEdge(edgeVersion, host);
        // The result reads "<reason>. <remediation> See <page> for remediation steps."; the reason
        // sentence starts in lower case and gets its closing period from this template.
        String message = "%s. %s See %s for remediation steps.".formatted(
                reasonMessage(exception.reason(), edge),
                remediationMessage(exception.reason(), host),
                "https://develocity.ai/help/artifact-cache-cli-troubleshooting"
        );
        return CliException.of(message, exception);
    }

    private static String describeEdge(Optional<EdgeVersion> edgeVersion, Optional<String> host) {
        String atHost = host.map(h -> " at " + h).orElse("");
        // With a known version and host h this gives "Edge <version> at h"; with neither it gives
        // "the Edge (version unknown)".
        return EdgeCacheClient.hasKnownEdgeVersion(edgeVersion)
                ? "Edge %s%s".formatted(EdgeCacheClient.describeEdgeVersion(edgeVersion), atHost)
                : "the Edge%s (version unknown)".formatted(atHost);
    }

    private static String reasonMessage(EntitlementException.Reason reason, String edge) {
        // A switch expression over the enum with no default, so a new reason constant fails to
        // compile until it gets a message here and in remediationMessage.
        return switch (reason) {
            case SIGNATURE_INVALID ->
                    "the token in the sign-in response from %s is not signed by a key this CLI (%s) trusts".formatted(edge, cliName);
            case OUTSIDE_VALIDITY_WINDOW ->
                    "the token in the sign-in response from %s has expired or is not yet valid for this CLI (%s)".formatted(edge, cliName);
            case NOT_AN_ENTITLEMENT_TOKEN ->
                    "the sign-in response from %s did not contain a token this CLI (%s) could read".formatted(edge, cliName);
        };
    }

    private static String remediationMessage(EntitlementException.Reason reason, Optional<String> host) {
        // Without a host the advice names "the host you configured" instead of a specific Edge.
        String edge = host.map(h -> "the Edge at " + h).orElse("the host you configured");
        return switch (reason) {
            case SIGNATURE_INVALID -> "Check that %s is the deployment you meant.".formatted(edge);
            case OUTSIDE_VALIDITY_WINDOW -> "Check that the clock on this machine is in sync with the Edge node.";
            case NOT_AN_ENTITLEMENT_TOKEN -> "Check that %s is the deployment you meant and that the CLI and Edge versions are compatible.".formatted(edge);
        };
    }
}
