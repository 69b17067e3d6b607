// Part of the stand-in server for local runs and tests (see StandInServer): not the real server or Edge node.
package com.torronix.develocity.stubs.server;

import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.HttpService;
import com.linecorp.armeria.server.ServerBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * A build cache under {@code /cache/}: {@code GET} and {@code PUT /cache/<key>}, entries kept as
 * files named by their key in the {@code build-cache} folder of the storage; a PUT larger than the
 * largest entry of the settings answers 413. Requests answer 503 while failures are left, then 401
 * without accepted credentials (see AccessKeys).
 */
final class BuildCacheRoutes implements StandInServer.Routes {

    static final MediaType ENTRY = MediaType.parse("application/vnd.gradle.build-cache-artifact.v1");
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9]{1,128}");

    private final Path folder;
    private final AccessKeys keys;
    private final AtomicInteger failuresLeft;
    private final long maxEntrySize;

    BuildCacheRoutes(StandInServer.Settings settings, AccessKeys keys) throws IOException {
        this.folder = Files.createDirectories(settings.storage().resolve("build-cache"));
        this.keys = keys;
        this.failuresLeft = new AtomicInteger(settings.failFirst());
        this.maxEntrySize = settings.maxEntrySize();
    }

    @Override
    public void addTo(ServerBuilder builder) {
        builder.route().get("/cache/{key}").build(checked((file, request) -> Files.isRegularFile(file)
            ? HttpResponse.of(HttpStatus.OK, ENTRY, EdgeRoutes.read(file))
            : HttpResponse.of(HttpStatus.NOT_FOUND)));
        builder.route().put("/cache/{key}").build(checked((file, request) -> {
            if (maxEntrySize > 0 && request.content().length() > maxEntrySize) {
                return HttpResponse.of(HttpStatus.REQUEST_ENTITY_TOO_LARGE);
            }
            try {
                Path partial = Files.createTempFile(folder, ".upload", "");
                Files.write(partial, request.content().array());
                Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return HttpResponse.of(HttpStatus.CREATED);
        }));
    }

    /** Reads the whole request, then answers it after the failures, credentials and key checks. */
    private HttpService checked(BiFunction<Path, AggregatedHttpRequest, HttpResponse> handler) {
        return (ctx, req) -> HttpResponse.of(req.aggregate().thenApply(request -> {
            String key = ctx.pathParam("key");
            if (failuresLeft.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                return HttpResponse.of(HttpStatus.SERVICE_UNAVAILABLE);
            }
            if (!keys.accept(request.headers())) {
                return HttpResponse.of(HttpStatus.UNAUTHORIZED);
            }
            return KEY.matcher(key).matches() ? handler.apply(folder.resolve(key), request) : HttpResponse.of(HttpStatus.BAD_REQUEST);
        }));
    }
}
