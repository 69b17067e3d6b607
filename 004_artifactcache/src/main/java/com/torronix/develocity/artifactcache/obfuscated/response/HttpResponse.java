/*
 * Wraps an aggregated Armeria response together with the URI it came from, which is used only in
 * the error message.
 */
package com.torronix.develocity.artifactcache.obfuscated.response;

import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.io.IOException;
import java.net.URI;

/**
 * A received response, its body read in full.
 */
public final class HttpResponse {

    private final URI uri;
    private final AggregatedHttpResponse response;

    public HttpResponse(URI uri, AggregatedHttpResponse response) {
        this.uri = uri;
        this.response = response;
    }

    /** The Content-Type header as sent, parameters included; null when absent. */
    public @Nullable String getContentType() {
        return getHeader("Content-Type");
    }

    public @Nullable String getHeader(String name) {
        // Returns null when the header is absent; Armeria matches header names regardless of case.
        return response.headers().get(name);
    }

    public byte[] getBody() {
        return response.content().array();
    }

    /**
     * Returns the exception rather than throwing it. An absent Content-Type shows as null, so
     * status 404 with no header prints "status 404, content type null".
     */
    public IOException toUnexpectedResponseException() {
        return new IOException("Unexpected response from %s: status %d, content type %s".formatted(
            uri, response.status().code(), getContentType()));
    }
}
