// Part of the stand-in server for local runs and tests (see StandInServer): not the real server.
package com.torronix.develocity.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.linecorp.armeria.common.AggregatedHttpRequest;
import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.ServerBuilder;
import com.linecorp.armeria.server.ServiceRequestContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Build scan upload: {@code POST /scans/upload} takes a spool, one JSON line per event
 * ({"timestamp", "sequence", "type", "event"}), gzip-compressed when its Content-Encoding says
 * so, keeps it in the {@code scans} folder of the storage and answers with the scan's address
 * {@code /s/<id>} as plain text; a GET there lists the events as sent: time, sequence, type, and
 * each field of the event. Uploads answer 401 without accepted credentials (see AccessKeys).
 */
final class ScanRoutes implements StandInServer.Routes {

    private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");

    private final Path folder;
    private final AccessKeys keys;

    ScanRoutes(StandInServer.Settings settings, AccessKeys keys) throws IOException {
        this.folder = Files.createDirectories(settings.storage().resolve("scans"));
        this.keys = keys;
    }

    @Override
    public void addTo(ServerBuilder builder) {
        builder.route().post("/scans/upload").build((ctx, req) -> HttpResponse.of(req.aggregate().thenApply(request -> upload(ctx, request))));
        builder.route().get("/s/{id}").build((ctx, req) -> {
            Path scan = folder.resolve(ctx.pathParam("id") + ".jsonl");
            return ID.matcher(ctx.pathParam("id")).matches() && Files.isRegularFile(scan)
                ? HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, "Build scan " + ctx.pathParam("id") + "\n" + show(Files.readString(scan)))
                : HttpResponse.of(HttpStatus.NOT_FOUND);
        });
    }

    private HttpResponse upload(ServiceRequestContext ctx, AggregatedHttpRequest request) {
        if (!keys.accept(request.headers())) {
            return HttpResponse.of(HttpStatus.UNAUTHORIZED, MediaType.PLAIN_TEXT_UTF_8, "No accepted access key");
        }
        String spool;
        try {
            boolean gzip = "gzip".equals(request.headers().get(HttpHeaderNames.CONTENT_ENCODING));
            spool = new String(gzip ? new GZIPInputStream(new ByteArrayInputStream(request.content().array())).readAllBytes()
                : request.content().array(), StandardCharsets.UTF_8);
            show(spool);
        } catch (IOException | IllegalArgumentException e) {
            return HttpResponse.of(HttpStatus.BAD_REQUEST, MediaType.PLAIN_TEXT_UTF_8, "Not a build scan spool: " + e.getMessage());
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.writeString(folder.resolve(id + ".jsonl"), spool);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String address = (ctx.sessionProtocol().isTls() ? "https" : "http") + "://" + request.headers().authority() + "/s/" + id;
        return HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, address);
    }

    /** The spool's events as lines of text; a line that is no spooled event is refused. */
    static String show(String spool) {
        StringBuilder text = new StringBuilder();
        for (String line : spool.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            JsonNode event = Json.read(line);
            if (!event.path("type").isTextual() || !event.path("event").isObject()) {
                throw new IllegalArgumentException("not a spooled event: " + line);
            }
            text.append(Instant.ofEpochMilli(event.path("timestamp").asLong())).append(" #").append(event.path("sequence").asLong())
                .append(' ').append(event.path("type").asText()).append('\n');
            for (Iterator<Map.Entry<String, JsonNode>> fields = event.path("event").fields(); fields.hasNext(); ) {
                Map.Entry<String, JsonNode> field = fields.next();
                text.append("  ").append(field.getKey()).append(": ")
                    .append(field.getValue().isTextual() ? field.getValue().asText() : field.getValue().toString()).append('\n');
            }
        }
        return text.toString();
    }
}
