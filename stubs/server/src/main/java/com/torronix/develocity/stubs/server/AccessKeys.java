// Part of the stand-in server for local runs and tests (see StandInServer): not the real server.
package com.torronix.develocity.stubs.server;

import com.linecorp.armeria.common.HttpHeaderNames;
import com.linecorp.armeria.common.HttpResponse;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.server.ServerBuilder;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The credentials the build cache and build scan routes check: the username and password and the
 * access key the server was started with, and every access key provisioned since by
 * {@code POST /access-keys/provision} (a new random key each time, answered as plain text).
 */
final class AccessKeys implements StandInServer.Routes {

    private final StandInServer.Settings settings;
    private final Set<String> provisioned = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    AccessKeys(StandInServer.Settings settings) {
        this.settings = settings;
    }

    @Override
    public void addTo(ServerBuilder builder) {
        builder.route().post("/access-keys/provision").build((ctx, req) -> HttpResponse.of(req.aggregate().thenApply(description -> {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            String key = HexFormat.of().formatHex(bytes);
            provisioned.add(key);
            return HttpResponse.of(HttpStatus.OK, MediaType.PLAIN_TEXT_UTF_8, key);
        })));
    }

    /** True when the server was started without credentials, or the request carries accepted ones. */
    boolean accept(RequestHeaders headers) {
        if (settings.username() == null && settings.accessKey() == null) {
            return true;
        }
        String authorization = headers.get(HttpHeaderNames.AUTHORIZATION, "");
        if (authorization.startsWith("Bearer ")) {
            String key = authorization.substring("Bearer ".length());
            return key.equals(settings.accessKey()) || provisioned.contains(key);
        }
        return settings.username() != null && authorization.equals("Basic " + Base64.getEncoder()
            .encodeToString((settings.username() + ":" + settings.password()).getBytes(StandardCharsets.UTF_8)));
    }
}
