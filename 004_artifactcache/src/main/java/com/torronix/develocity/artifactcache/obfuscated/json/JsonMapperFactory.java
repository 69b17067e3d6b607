package com.torronix.develocity.artifactcache.obfuscated.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonMapperFactory {

    private static final ObjectMapper SHARED = newMapper();

    /** A new mapper, for a caller that configures its own. */
    public static ObjectMapper newMapper() {
        return new ObjectMapper();
    }

    /** One mapper shared by callers that read plain JSON documents. */
    public static ObjectMapper get() {
        return SHARED;
    }

    private JsonMapperFactory() {}
}
