// Part of the stand-in server for local runs and tests (see StandInServer): not the real server or Edge node.
package com.torronix.develocity.stubs.server;

import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.server.ServerBuilder;

import java.net.URI;
import java.util.Map;

/**
 * A server's build agent check-in: it names the Edge node at the URL it was started with, else the
 * one on this same port, reached as the request reached the server.
 */
final class ServerCheckInRoutes implements StandInServer.Routes {

    private final StandInServer.Settings settings;

    ServerCheckInRoutes(StandInServer.Settings settings) {
        this.settings = settings;
    }

    @Override
    public void addTo(ServerBuilder builder) {
        builder.route().get("/build-agent/checkin/v1").build((ctx, req) -> {
            String edgeUrl = settings.edgeUrl() != null ? settings.edgeUrl() : (ctx.sessionProtocol().isTls() ? "https" : "http") + "://" + req.authority();
            Map<String, Object> edge = Map.of("url", edgeUrl, "name", "stand-in", "displayName", "Stand-in Edge at " + URI.create(edgeUrl).getAuthority());
            return HttpResponse.of(HttpStatus.OK, MediaType.parse("application/json"), Json.write(Map.of("edge", edge)));
        });
    }
}
