package com.torronix.develocity.artifactcache.obfuscated.edge;

import com.torronix.develocity.artifactcache.obfuscated.http.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.remote.EdgeServer;

/**
 * The Edge node a run talks to, given with --dv-edge or discovered through a server check-in.
 */
public record EdgeLocation(ServerAddress address, EdgeServer edge) {

    /** An Edge given by its address alone is named after its host. */
    public static EdgeLocation of(ServerAddress address) {
        return new EdgeLocation(address, new EdgeServer(address.uri(), address.getHost(), address.getHost()));
    }

    public CacheEndpoint endpoint() {
        return new CacheEndpoint(address.uri());
    }
}
