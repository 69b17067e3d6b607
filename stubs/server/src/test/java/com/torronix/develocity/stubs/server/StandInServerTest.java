package com.torronix.develocity.stubs.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linecorp.armeria.server.Server;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The build cache, scan upload and access key routes through plain HTTP. */
class StandInServerTest {

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dir;

    private HttpResponse<String> send(Server server, String method, String path, String authorization, byte[] body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.activeLocalPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void buildCacheFailsAsToldThenChecksCredentialsAndKeepsEntries() throws Exception {
        Server server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0, 1, dir, "u", "p", null));
        try {
            String basic = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));
            assertEquals(503, send(server, "GET", "/cache/abc1", basic, null).statusCode());
            assertEquals(401, send(server, "PUT", "/cache/abc1", "Basic d3Jvbmc6cA==", "entry".getBytes()).statusCode());
            assertEquals(404, send(server, "GET", "/cache/abc1", basic, null).statusCode());
            assertEquals(201, send(server, "PUT", "/cache/abc1", basic, "entry".getBytes()).statusCode());
            HttpResponse<String> loaded = send(server, "GET", "/cache/abc1", basic, null);
            assertEquals("entry", loaded.body());
            assertEquals(BuildCacheRoutes.ENTRY.toString(), loaded.headers().firstValue("Content-Type").orElse(""));
        } finally {
            server.stop().join();
        }
    }

    @Test
    void aProvisionedKeyIsAcceptedByScanUploadAndTheScanIsShown() throws Exception {
        Server server = StandInServer.start(new StandInServer.Settings(0, null, false, null, 0, 0, dir, null, null, "started-key"));
        try {
            ByteArrayOutputStream spool = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(spool)) {
                zip.write("{\"timestamp\":5,\"sequence\":1,\"type\":\"TaskFinished\",\"event\":{\"path\":\"compile\",\"outcome\":\"SUCCESS\"}}\n".getBytes(StandardCharsets.UTF_8));
            }
            String[] gzip = {"Content-Encoding", "gzip"};
            assertEquals(401, send(server, "POST", "/scans/upload", "Bearer other", spool.toByteArray(), gzip).statusCode());
            String key = send(server, "POST", "/access-keys/provision", null, "{}".getBytes()).body();
            assertTrue(!key.equals(send(server, "POST", "/access-keys/provision", null, "{}".getBytes()).body()));
            assertEquals(404, send(server, "GET", "/cache/abc1", "Bearer " + key, null).statusCode());
            URI address = URI.create(send(server, "POST", "/scans/upload", "Bearer " + key, spool.toByteArray(), gzip).body());
            String shown = send(server, "GET", address.getPath(), null, null).body();
            assertTrue(shown.contains("#1 TaskFinished\n  path: compile\n  outcome: SUCCESS"), shown);
        } finally {
            server.stop().join();
        }
    }
}
