// Stand-in server for local runs and tests, on loopback only. It is not the real DV server or
// Edge node: it serves just the routes the tools of this project call, over HTTP/1.1 and h2c
// (cleartext HTTP/2, with prior knowledge or by upgrade) on one port. Route groups:
// - EdgeRoutes: an Edge node's artifact cache under /artifact-cache (check-in, entries by key,
//   lookup of the newest image by name prefix), entries kept in a storage folder;
// - ServerCheckInRoutes: the build agent check-in of a server, naming this same port as its Edge
//   (or another Edge URL, when one is given);
// - BuildCacheRoutes: a build cache under /cache/ (entries by key), as a server or Edge serves it;
// - ScanRoutes: build scan upload, and a readable view of each scan received;
// - AccessKeys: access key provisioning, and the credentials the build cache and scan upload check.
// Its check-in tokens are signed with a throwaway key made at start, which no tool trusts.
package com.torronix.develocity.stubs.server;

import com.linecorp.armeria.server.Server;
import com.linecorp.armeria.server.ServerBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class StandInServer {

    /**
     * What the stand-in answers: the {@code X-Edge} version (none when null), a legacy Edge that
     * has no v2 check-in, the lowest CLI version it serves (any when null), the largest entry it
     * takes (any when 0), how many cache requests fail with 503 before it serves them, where
     * entries are kept, the credentials it checks (none when both username and access key are null), and the
     * Edge URL its check-in names (this port when null).
     */
    public record Settings(int port, String edgeVersion, boolean legacyCheckIn, String minimumCliVersion, long maxEntrySize, int failFirst, Path storage,
                           String username, String password, String accessKey, String edgeUrl) {
        public Settings(int port, String edgeVersion, boolean legacyCheckIn, String minimumCliVersion, long maxEntrySize, int failFirst, Path storage) {
            this(port, edgeVersion, legacyCheckIn, minimumCliVersion, maxEntrySize, failFirst, storage, null, null, null, null);
        }
    }

    /** A group of routes; each new job of the stand-in adds its own. */
    interface Routes {
        void addTo(ServerBuilder builder);
    }

    public static Server start(Settings settings) throws IOException {
        Files.createDirectories(settings.storage());
        ServerBuilder builder = Server.builder()
            .http(new InetSocketAddress(InetAddress.getLoopbackAddress(), settings.port()))
            .maxRequestLength(0);
        // The port is known only once bound, so the check-in names its Edge from the request.
        AccessKeys keys = new AccessKeys(settings);
        for (Routes routes : List.of(new EdgeRoutes(settings), new ServerCheckInRoutes(settings), keys, new BuildCacheRoutes(settings, keys), new ScanRoutes(settings, keys))) {
            routes.addTo(builder);
        }
        Server server = builder.build();
        server.start().join();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = 8360;
        String edgeVersion = "1.2.0";
        boolean legacy = false;
        String minimumCliVersion = null;
        long maxEntrySize = 0;
        int failFirst = 0;
        Path storage = Path.of(System.getProperty("java.io.tmpdir"), "stand-in-server");
        String username = null;
        String password = null;
        String accessKey = null;
        String edgeUrl = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--edge-version" -> edgeVersion = args[++i].equals("none") ? null : args[i];
                case "--legacy-check-in" -> legacy = true;
                case "--minimum-cli-version" -> minimumCliVersion = args[++i];
                case "--max-entry-size" -> maxEntrySize = Long.parseLong(args[++i]);
                case "--fail-first" -> failFirst = Integer.parseInt(args[++i]);
                case "--storage" -> storage = Path.of(args[++i]);
                case "--username" -> username = args[++i];
                case "--password" -> password = args[++i];
                case "--access-key" -> accessKey = args[++i];
                case "--edge-url" -> edgeUrl = args[++i];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                    + "; options: --port N, --edge-version V|none, --legacy-check-in, --minimum-cli-version V, --max-entry-size BYTES, --fail-first N, --storage DIR, --username U, --password P, --access-key K, --edge-url URL");
            }
        }
        Server server = start(new Settings(port, edgeVersion, legacy, minimumCliVersion, maxEntrySize, failFirst, storage, username, password, accessKey, edgeUrl));
        System.out.println("Stand-in server on http://127.0.0.1:" + server.activeLocalPort() + " (Edge, server check-in, build cache, build scans, access keys), entries in " + storage);
    }

    private StandInServer() {}
}
