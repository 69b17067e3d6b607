/*
 * Bundles what one call needs: its spec, endpoint, method, optional body and the parser that reads
 * the reply.
 */
package com.torronix.develocity.artifactcache.obfuscated.request;

import com.torronix.develocity.artifactcache.obfuscated.http.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.response.HttpResponse;

import java.io.IOException;
import java.util.Optional;

/**
 * A request and the parser that turns its response into a value.
 */
public record HttpRequest<T>(RequestSpec spec, CacheEndpoint endpoint, RequestMethod method, Optional<byte[]> body, ResponseParser<T> parser) {

    public enum RequestMethod {
        GET
    }

    @FunctionalInterface
    public interface ResponseParser<T> {
        /**
         * May throw IOException, for instance one built by
         * HttpResponse.toUnexpectedResponseException when the reply is not what the parser
         * expects.
         */
        T parse(HttpResponse response) throws IOException;
    }
}
