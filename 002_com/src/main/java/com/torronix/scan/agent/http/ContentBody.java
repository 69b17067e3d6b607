/*
 * Pairs a request body's content type with its payload; the only constructor always leaves the
 * content encoding empty.
 */
package com.torronix.scan.agent.http;

import java.util.Optional;

public final class ContentBody {
    public final String contentType;
    public final Optional<String> contentEncoding;
    public final Payload payload;

    public ContentBody(
        String contentType,
        Payload payload) {
        this.contentType = contentType;
        this.payload = payload;
        this.contentEncoding = Optional.empty();
    }
}
