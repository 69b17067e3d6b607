package com.torronix.develocity.artifactcache.obfuscated.handshake;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Who checks in, sent as the {@code X-Develocity-Client} header:
 * {@code client=<client>; version=<cli version>; api=<api version>[; capabilities=<a,b>]}.
 * Each value must be a plain token, so the header can always be read back; anything else throws
 * IllegalArgumentException.
 */
public record ClientIdentity(String client, String cliVersion, String apiHeader, List<String> capabilities) {

    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9._+-]{1,64}");

    public ClientIdentity {
        capabilities = List.copyOf(capabilities);
        for (String value : capabilities) {
            requireToken(value);
        }
        requireToken(client);
        requireToken(cliVersion);
        requireToken(apiHeader);
    }

    private static void requireToken(String value) {
        if (!TOKEN.matcher(value).matches()) {
            throw new IllegalArgumentException("Not a header token: " + value);
        }
    }

    public String headerValue() {
        String value = "client=%s; version=%s; api=%s".formatted(client, cliVersion, apiHeader);
        return capabilities.isEmpty() ? value : value + "; capabilities=" + String.join(",", capabilities);
    }

    public ClientVersion clientVersion() {
        return ClientVersion.parse(apiHeader);
    }
}
