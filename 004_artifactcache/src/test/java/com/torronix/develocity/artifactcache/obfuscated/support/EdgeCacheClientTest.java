/*
 * Exercises EdgeCacheClient over HTTP against a server started in process by StandInServer. Its
 * settings choose the Edge version, legacy mode, minimum CLI version, size cap and number of
 * initial failures. Each test builds its client through client, which starts that server on a free
 * port, and the AfterEach hook stops it. Client calls return futures, and failure unwraps the
 * CompletionException that join throws so tests can check the real cause.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.server.Server;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.obfuscated.compression.Compression;
import com.torronix.develocity.artifactcache.obfuscated.content.MavenContentType;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementException;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession;
import com.torronix.develocity.stubs.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Edge client against the stand-in server. */
class EdgeCacheClientTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ConsoleLogger logger = new ConsoleLogger(new PrintStream(output), new PrintStream(output), false);
    /**
     * This field is set by client, and stop shuts down only this server, so each test starts
     * exactly one through client.
     */
    private Server server;

    /**
     * Port 0 lets the system pick a free port, read back through activeLocalPort. The client uses
     * HTTP/2 with prior knowledge and a ten-second timeout.
     */
    private EdgeCacheClient client(String edgeVersion, boolean legacy, String minimumCliVersion, long maxEntrySize, int failFirst) throws Exception {
        server = StandInServer.start(new StandInServer.Settings(0, edgeVersion, legacy, minimumCliVersion, maxEntrySize, failFirst, dir.resolve("edge")));
        EdgeLocation edge = EdgeLocation.of(ServerAddress.parse("http://127.0.0.1:" + server.activeLocalPort()));
        return new EdgeCacheClient(edge, "", HttpVersionPolicy.HTTP2_PRIOR_KNOWLEDGE, Duration.ofSeconds(10), new EntitlementVerifier(), logger, false);
    }

    @AfterEach
    void stop() {
        server.stop().join();
    }

    /**
     * Restore entries are started before lookup or download; the same entry is returned so it can
     * be used inline.
     */
    private static RestoreSession.RestoreEntry started(RestoreSession.RestoreEntry entry) {
        entry.start();
        return entry;
    }

    /**
     * join wraps failures in CompletionException, so this returns its cause, the exception the
     * client produced.
     */
    private static Throwable failure(Runnable call) {
        return assertThrows(CompletionException.class, call::run).getCause();
    }

    @Test
    void aLegacyEdgeIsCheckedInWithOnTheOldRouteAndItsTokenRefused() throws Exception {
        // In legacy mode with a 1.2.0 Edge, the handshake fails with an EntitlementException whose
        // reason is SIGNATURE_INVALID.
        EdgeCacheClient client = client("1.2.0", true, null, 0, 0);
        EntitlementException refused = assertInstanceOf(EntitlementException.class, failure(() -> client.fetchHandshake().join()));
        assertEquals(EntitlementException.Reason.SIGNATURE_INVALID, refused.reason());
    }

    @Test
    void anEdgeBelowTheMinimumVersionEndsEveryLaterOperation() throws Exception {
        EdgeCacheClient client = client("0.9.0", false, null, 0, 0);
        // Edge 0.9.0 is under the required 1.0.0, so the handshake fails terminally. assertSame
        // shows that a later fetchSizes fails with that very instance, and the reported Edge
        // version is still kept.
        Throwable first = failure(() -> client.fetchHandshake().join());
        assertInstanceOf(TerminalArtifactCacheException.class, first);
        assertTrue(first.getMessage().contains("Edge node version 0.9.0 is not compatible with this CLI. Minimum required Edge version: 1.0.0"));
        assertSame(first, failure(() -> client.fetchSizes(List.of("key")).join()));
        assertEquals("0.9.0", client.getEdgeVersion().orElseThrow().toString());
    }

    @Test
    void aCliBelowTheEdgesMinimumIsTerminal() throws Exception {
        // A minimum CLI version of 999.0 makes the handshake fail terminally, and a later lookup
        // fails with the same instance.
        EdgeCacheClient client = client("1.2.0", false, "999.0", 0, 0);
        Throwable refused = failure(() -> client.fetchHandshake().join());
        assertInstanceOf(TerminalArtifactCacheException.class, refused);
        assertTrue(refused.getMessage().contains("is not compatible with the configured Edge node"));
        assertSame(refused, failure(() -> client.lookup(List.of("image"), new RestoreSession(logger).startEntry("image")).join()));
    }

    @Test
    void missingEntriesAreUploadedThenLookedUpAndDownloadedWithRetriesOn5xx() throws Exception {
        // The cap is 1000 bytes and the first two requests fail; every call below must still
        // succeed, and the test name ties those failures to retried 5xx responses.
        EdgeCacheClient client = client("1.2.0", false, null, 1000, 2);
        Path archive = dir.resolve("entry.tgz");
        // Builds a compressed one-file tar holding lib/a.jar with the text artifact, so the
        // download can be checked through the extracted file.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Compression.compress(Files.newOutputStream(archive)))) {
            byte[] content = "artifact".getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("lib/a.jar");
            entry.setSize(content.length);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        MavenContentType type = MavenContentType.values()[0];
        assertEquals(Map.of(), client.fetchSizes(List.of("k1")).join().getSizes());
        StoreSession store = new StoreSession(logger);
        assertTrue(client.upload(type, "k1", archive, Files.size(archive), store.startEntry(type, "k1", "lib"), Optional.empty()).join());
        assertTrue(client.putEntry("img-1", "{\"version\":2}", store.startEntry(ElementType.ImageElementType.instance(), "img-1", "img")).join());

        // Only k1 has a size, equal to the archive's, and k2 is absent from the map. fits(1001) is
        // false against the 1000-byte cap.
        CacheClient.ContentSizes sizes = client.fetchSizes(List.of("k1", "k2")).join();
        assertEquals(Map.of("k1", Files.size(archive)), sizes.getSizes());
        assertFalse(sizes.fits(1001));

        RestoreSession restore = new RestoreSession(logger);
        // Lookup with keys other and img returns the entry stored as img-1, though neither key
        // equals it; an unknown key gives an empty Optional.
        assertEquals("img-1", client.lookup(List.of("other", "img"), started(restore.startEntry("img"))).join().orElseThrow().contentId());
        assertEquals(Optional.empty(), client.lookup(List.of("missing"), started(restore.startEntry("missing"))).join());
        // Download extracts the archive under out, so lib/a.jar appears there. k2 was never
        // uploaded and yields false.
        assertTrue(client.download(type, "k1", dir.resolve("out"), started(restore.startEntry("k1")), "k1", ForkJoinPool.commonPool()).join());
        assertEquals("artifact", Files.readString(dir.resolve("out/lib/a.jar")));
        assertFalse(client.download(type, "k2", dir.resolve("out"), started(restore.startEntry("k2")), "k2", ForkJoinPool.commonPool()).join());
    }

    @Test
    void uploadsOverTheSizeCapBlockedOrWithoutIdentityAreNotStored() throws Exception {
        // A 4-byte cap against a 5-byte file: the upload returns false and logs the size in its
        // reason.
        EdgeCacheClient client = client("1.2.0", false, null, 4, 0);
        MavenContentType type = MavenContentType.values()[0];
        Path file = Files.writeString(dir.resolve("entry"), "12345");
        StoreSession store = new StoreSession(logger);
        assertFalse(client.upload(type, "big", file, 5, store.startEntry(type, "big", "big"), Optional.empty()).join());
        assertTrue(output.toString().contains("reason: Content is too large: 5 B"));

        // A second server answers every upload with 422. The key blocked gets a header listing
        // rule names, and any other key gets a rejection code. Both uploads must return false and
        // log readable reasons, with r1,team.r2 shown as r1, team.r2.
        Server refusing = Server.builder().http(0).service("/artifact-cache/cache/{key}", (ctx, req) -> HttpResponse.of(
            ctx.pathParam("key").equals("blocked")
                ? ResponseHeaders.of(HttpStatus.UNPROCESSABLE_ENTITY, "X-Artifact-Cache-Blocked-By", "r1,team.r2")
                : ResponseHeaders.of(HttpStatus.UNPROCESSABLE_ENTITY, "X-Artifact-Cache-Rejected", "missing-identity"))).build();
        refusing.start().join();
        try {
            EdgeLocation edge = EdgeLocation.of(ServerAddress.parse("http://127.0.0.1:" + refusing.activeLocalPort()));
            // This client prefers HTTP/1; the server is stopped in finally so that a failed
            // assertion does not leave it running.
            EdgeCacheClient refused = new EdgeCacheClient(edge, "", HttpVersionPolicy.HTTP1_PREFERRED, Duration.ofSeconds(10), new EntitlementVerifier(), logger, false);
            assertFalse(refused.upload(type, "blocked", file, 5, store.startEntry(type, "blocked", "b"), Optional.empty()).join());
            assertFalse(refused.upload(type, "anonymous", file, 5, store.startEntry(type, "anonymous", "a"), Optional.empty()).join());
        } finally {
            refusing.stop().join();
        }
        assertTrue(output.toString().contains("rejected by Artifact Cache block rule r1, team.r2"));
        assertTrue(output.toString().contains("reason: the cache requires an identity for this content"));
    }
}
