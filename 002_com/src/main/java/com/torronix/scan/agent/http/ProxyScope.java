package com.torronix.scan.agent.http;

/**
 * What a proxy is configured for.
 */
public final class ProxyScope {

    private ProxyScope() {
    }

    /** The connections a proxy serves: all of them, the server's only, or the build cache's only. */
    public enum Application {
        DEVELOCITY, DEVELOCITY_SERVER, DEVELOCITY_BUILDCACHE
    }
}
