package com.torronix.develocity.artifactcache.obfuscated.http;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.request.RequestSpec;

/**
 * How to reach a server: its address, the configured access keys (looked up by host through
 * AccessKeyRegistry) and the settings every request takes.
 */
public final class ConnectionSpec {

    public final ServerAddress serverAddress;
    public final @Nullable String accessKey;
    public final RequestSpec.Settings requestSettings;

    public ConnectionSpec(ServerAddress serverAddress, @Nullable String accessKey, RequestSpec.Settings requestSettings) {
        this.serverAddress = serverAddress;
        this.accessKey = accessKey;
        this.requestSettings = requestSettings;
    }
}
