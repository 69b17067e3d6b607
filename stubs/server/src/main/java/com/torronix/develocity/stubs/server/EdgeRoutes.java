// Part of the stand-in server for local runs and tests (see StandInServer): not the real server or Edge node.
package com.torronix.develocity.stubs.server;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * An Edge node's artifact cache under {@code /artifact-cache}. Entries are files named by their key
 * in the storage folder; the newest matching entry answers a lookup. Every answer carries the
 * {@code X-Edge} version when one is set.
 */
final class EdgeRoutes implements StandInServer.Routes {

    private static final String PREFIX = "/artifact-cache";
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9._~-]{1,200}");
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");
    private static final Pattern API_VERSION = Pattern.compile(".*\\bapi=(\\d+)\\.(\\d+).*");
    private static final String SERVER_API_VERSION = "1.0";

    private final StandInServer.Settings settings;
    private final Algorithm signer;
    private final AtomicInteger failuresLeft;

    EdgeRoutes(StandInServer.Settings settings) {
        this.settings = settings;
        this.failuresLeft = new AtomicInteger(settings.failFirst());
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair throwaway = generator.generateKeyPair();
            this.signer = Algorithm.RSA256((RSAPublicKey) throwaway.getPublic(), (RSAPrivateKey) throwaway.getPrivate());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void addTo(ServerBuilder builder) {
        builder.route().get(PREFIX + "/check-in/v2").build(edge((ctx, req) -> settings.legacyCheckIn()
            ? HttpResponse.of(HttpStatus.NOT_FOUND)
            : HttpResponse.of(HttpStatus.OK, MediaType.JSON_UTF_8, Json.write(Map.of("token", token(), "handshake", handshake(req))))));
        builder.route().get(PREFIX + "/check-in").build(edge((ctx, req) -> HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, token())));
        builder.route().post(PREFIX + "/cache/check-existence").build(cache(this::checkExistence));
        builder.route().post(PREFIX + "/cache/lookup-latest").build(cache(this::lookupLatest));
        builder.route().put(PREFIX + "/cache/{key}").build(cache(this::put));
        builder.route().get(PREFIX + "/cache/{key}").build(edge((ctx, req) -> failing().orElseGet(() -> get(ctx.pathParam("key")))));
    }

    /** Adds the version header, and refuses a CLI below the lowest version served. */
    private HttpService edge(HttpService service) {
        return (ctx, req) -> {
            if (settings.edgeVersion() != null) {
                ctx.addAdditionalResponseHeader("X-Edge", settings.edgeVersion());
            }
            if (settings.minimumCliVersion() != null && isBelow(req.headers().get("User-Agent", ""), settings.minimumCliVersion())) {
                return HttpResponse.of(ResponseHeaders.of(HttpStatus.FORBIDDEN, "X-Artifact-Cache-Cli-Rejection-Reason", "CLI-Version-Below-Minimum"));
            }
            return service.serve(ctx, req);
        };
    }

    /** A cache route that reads the whole request first. */
    private HttpService cache(Function<RequestWithKey, HttpResponse> handler) {
        return edge((ctx, req) -> failing().orElseGet(() -> HttpResponse.of(req.aggregate()
            .thenApply(request -> handler.apply(new RequestWithKey(ctx, request))))));
    }

    private record RequestWithKey(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        String key() {
            return ctx.pathParam("key");
        }
    }

    private Optional<HttpResponse> failing() {
        return failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0
            ? Optional.of(HttpResponse.of(HttpStatus.SERVICE_UNAVAILABLE))
            : Optional.empty();
    }

    private String token() {
        Instant now = Instant.now();
        return JWT.create()
            .withSubject("Develocity Artifact Cache CLI Entitlements")
            .withArrayClaim("roles", new String[] {"ARTIFACT_CACHE", "SETUP_CACHE"})
            .withIssuedAt(now)
            .withExpiresAt(now.plus(Duration.ofHours(1)))
            .sign(signer);
    }

    /** Compares the client's API version, from its identity header, with this Edge's. */
    private static Map<String, String> handshake(HttpRequest req) {
        Map<String, String> handshake = new LinkedHashMap<>();
        handshake.put("serverApiVersion", SERVER_API_VERSION);
        handshake.put("minClientApiVersion", SERVER_API_VERSION);
        Matcher client = API_VERSION.matcher(req.headers().get("X-Develocity-Client", ""));
        String[] server = SERVER_API_VERSION.split("\\.");
        if (!client.matches()) {
            handshake.put("status", "COMPATIBLE");
        } else if (!client.group(1).equals(server[0])) {
            handshake.put("status", "INCOMPATIBLE");
            handshake.put("reason", "VERSION_MAJOR_MISMATCH");
        } else if (Integer.parseInt(client.group(2)) < Integer.parseInt(server[1])) {
            handshake.put("status", "INCOMPATIBLE");
            handshake.put("reason", "VERSION_FLOOR_VIOLATED");
        } else {
            handshake.put("status", "COMPATIBLE");
        }
        return handshake;
    }

    /** True when the User-Agent's version is below the minimum, or cannot be read. */
    static boolean isBelow(String userAgent, String minimum) {
        Matcher actual = VERSION.matcher(userAgent.substring(userAgent.indexOf('/') + 1));
        Matcher floor = VERSION.matcher(minimum);
        if (!actual.matches() || !floor.matches()) {
            return true;
        }
        for (int group = 1; group <= 3; group++) {
            int a = actual.group(group) == null ? 0 : Integer.parseInt(actual.group(group));
            int f = floor.group(group) == null ? 0 : Integer.parseInt(floor.group(group));
            if (a != f) {
                return a < f;
            }
        }
        return false;
    }

    private HttpResponse checkExistence(RequestWithKey r) {
        Map<String, Long> sizes = new LinkedHashMap<>();
        for (JsonNode key : Json.read(r.request().contentUtf8()).path("keys")) {
            entry(key.asText()).filter(Files::isRegularFile).ifPresent(file -> sizes.put(key.asText(), size(file)));
        }
        ResponseHeaders headers = settings.maxEntrySize() > 0
            ? ResponseHeaders.of(HttpStatus.OK, "X-Max-Entry-Size-Bytes", String.valueOf(settings.maxEntrySize()))
            : ResponseHeaders.of(HttpStatus.OK);
        return HttpResponse.of(headers.toBuilder().contentType(MediaType.JSON_UTF_8).build(), com.linecorp.armeria.common.HttpData.ofUtf8(Json.write(Map.of("entrySizes", sizes))));
    }

    private HttpResponse put(RequestWithKey r) {
        Optional<Path> file = entry(r.key());
        if (file.isEmpty()) {
            return HttpResponse.of(HttpStatus.BAD_REQUEST);
        }
        byte[] content = r.request().content().array();
        if (settings.maxEntrySize() > 0 && content.length > settings.maxEntrySize()) {
            return HttpResponse.of(HttpStatus.REQUEST_ENTITY_TOO_LARGE);
        }
        try {
            Path partial = Files.createTempFile(settings.storage(), ".upload", "");
            Files.write(partial, content);
            Files.move(partial, file.get(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return HttpResponse.of(HttpStatus.OK);
    }

    /** The newest entry under the first prefix, in the order given, that has any. */
    private HttpResponse lookupLatest(RequestWithKey r) {
        for (JsonNode prefix : Json.read(r.request().contentUtf8()).path("prefixes")) {
            try (Stream<Path> entries = Files.list(settings.storage())) {
                Optional<Path> newest = entries
                    .filter(file -> Files.isRegularFile(file) && file.getFileName().toString().startsWith(prefix.asText()))
                    .max(Comparator.comparing(EdgeRoutes::storedAt).thenComparing(Path::getFileName));
                if (newest.isPresent()) {
                    return HttpResponse.of(ResponseHeaders.builder(HttpStatus.OK)
                        .contentType(MediaType.OCTET_STREAM)
                        .add("X-Matched-Image-Key", newest.get().getFileName().toString())
                        .build(), com.linecorp.armeria.common.HttpData.wrap(read(newest.get())));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return HttpResponse.of(HttpStatus.NOT_FOUND);
    }

    private HttpResponse get(String key) {
        return entry(key).filter(Files::isRegularFile)
            .map(file -> HttpResponse.of(HttpStatus.OK, MediaType.OCTET_STREAM, read(file)))
            .orElseGet(() -> HttpResponse.of(HttpStatus.NOT_FOUND));
    }

    /** The file of a well-formed key; keys are plain names, so no key reaches outside the folder. */
    private Optional<Path> entry(String key) {
        return KEY.matcher(key).matches() && !key.startsWith(".") ? Optional.of(settings.storage().resolve(key)) : Optional.empty();
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Instant storedAt(Path file) {
        try {
            return Files.getLastModifiedTime(file).toInstant();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
