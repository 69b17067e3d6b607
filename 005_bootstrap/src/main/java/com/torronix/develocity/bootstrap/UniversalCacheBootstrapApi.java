/*
 * Keeps an edge URL and a token, both set once in the constructor, and answers restore requests
 * with a hard-coded JSON document built around the requested prefix.
 */
package com.torronix.develocity.bootstrap;

import java.net.URI;

public final class UniversalCacheBootstrapApi {
    private final URI edgeUrl;
    private final String token;

    public UniversalCacheBootstrapApi(URI edgeUrl, String token) {
        this.edgeUrl = edgeUrl;
        this.token = token;
    }

    // Returns a fixed sample response whose manifest key starts with the given base name.
    public String restoreFromManifestWithPrefix(String bootstrapImageBaseName) {
        // For the prefix "base" the key is "base-" followed by a fixed timestamp suffix, while the
        // artifact count, byte size and durations stay the same.
        return String.join("\n",
                "{",
                "     \"manifest\": {",
                "         \"key\": \"" + bootstrapImageBaseName + "-20250523T153743\"",
                "     },",
                "     \"artifacts\": {",
                "         \"count\": 42,",
                "         \"totalSizeInBytes\": 12345678,",
                "         \"totalSerialDownloadDurationInSeconds\": 42,",
                "         \"totalSerialUnpackDurationInSeconds\": 21",
                "     }",
                "}"
        );
    }
}
