package com.torronix.develocity.artifactcache.obfuscated.http;

import java.net.URI;

/**
 * An absolute HTTP(S) URI that requests are sent to or below.
 */
public final class CacheEndpoint {

    public final URI uri;

    public CacheEndpoint(URI uri) {
        this.uri = uri;
    }

    /** Appends path segments, separated by single slashes, to this endpoint's path. */
    public CacheEndpoint withPath(String... segments) {
        StringBuilder path = new StringBuilder(uri.getRawPath() == null ? "" : uri.getRawPath());
        for (String segment : segments) {
            if (!segment.isEmpty()) {
                if (path.isEmpty() || path.charAt(path.length() - 1) != '/') {
                    path.append('/');
                }
                path.append(segment);
            }
        }
        return new CacheEndpoint(uri.resolve(path.toString()));
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
