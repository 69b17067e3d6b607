package com.torronix.develocity.artifactcache.obfuscated.api.version;

public final class ApiVersionHolder {

    /** The Edge API version this CLI speaks, sent at check-in. */
    private static final String API_VERSION = "1.0";

    public static String apiVersion() {
        return API_VERSION;
    }

    private ApiVersionHolder() {}
}
