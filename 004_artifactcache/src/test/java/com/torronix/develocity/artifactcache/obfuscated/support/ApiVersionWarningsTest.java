/*
 * Calls ApiVersionWarnings.checkHandshake with combinations of handshake status, reason, server
 * and minimum API versions and a client version. The tests check when it throws CliException and
 * what it logs. Both logger streams write to one buffer, so messages from successive checks
 * accumulate and are matched by substring.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.develocity.artifactcache.cli.exception.CliException;
import com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion;
import com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake;
import com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason;
import com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeStatus;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ApiVersionWarningsTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ConsoleLogger logger = new ConsoleLogger(new PrintStream(output), new PrintStream(output), false);

    /**
     * The minimum may be null and the server version may be unparseable, while the client version
     * is always parseable here; the fourth argument is always empty.
     */
    private void check(HandshakeStatus status, HandshakeReason reason, String server, String minimum, String client) {
        ApiVersionWarnings.checkHandshake(new Handshake(status, reason, server, minimum), Optional.of(ClientVersion.parse(client)), Optional.empty(), logger);
    }

    @Test
    void incompatibleHandshakesStopOnlyWhenTheVersionsBearThemOut() {
        // A floor violation with client 1.1 under minimum 1.2 stops. A major mismatch also stops,
        // with advice that depends on which side is newer: client 2.0 against server 1.4 points at
        // Develocity and Edge, and client 1.4 against server 2.0 points at the CLI.
        assertTrue(assertThrows(CliException.class, () -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.VERSION_FLOOR_VIOLATED, "1.4", "1.2", "1.1"))
            .getMessage().contains("below the minimum API version (api 1.2)"));
        assertTrue(assertThrows(CliException.class, () -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.VERSION_MAJOR_MISMATCH, "1.4", null, "2.0"))
            .getMessage().contains("Upgrade Develocity and the Edge deployment, not the CLI"));
        assertTrue(assertThrows(CliException.class, () -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.VERSION_MAJOR_MISMATCH, "2.0", null, "1.4"))
            .getMessage().contains("Upgrade the Artifact Cache CLI"));

        // None of these throws. Client 1.2 equals minimum 1.2, server 1.0 and client 1.4 share
        // major 1, and UNKNOWN is not a version reason. The first and last log the messages
        // checked below.
        assertDoesNotThrow(() -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.VERSION_FLOOR_VIOLATED, "1.4", "1.2", "1.2"));
        assertDoesNotThrow(() -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.VERSION_MAJOR_MISMATCH, "1.0", null, "1.4"));
        assertDoesNotThrow(() -> check(HandshakeStatus.INCOMPATIBLE, HandshakeReason.UNKNOWN, "1.0", null, "1.4"));
        assertTrue(output.toString().contains("is not below the deployment's reported minimum (1.2). Proceeding anyway."));
        assertTrue(output.toString().contains("for a reason it does not recognize"));
    }

    @Test
    void anUpgradeRecommendationOnlyWarns() {
        // An upgrade recommendation only logs a warning, and an unparseable server version is
        // reported as such rather than failing.
        check(HandshakeStatus.UPGRADE_RECOMMENDED, HandshakeReason.REASON_NONE, "1.3", null, "1.2");
        assertTrue(output.toString().contains("WARNING: This Artifact Cache CLI version"));
        check(HandshakeStatus.UPGRADE_RECOMMENDED, HandshakeReason.REASON_NONE, "not-a-version", null, "1.2");
        assertTrue(output.toString().contains("its reported API version (unparseable) could not be verified"));
    }
}
