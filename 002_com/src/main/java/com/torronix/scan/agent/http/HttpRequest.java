/*
 * Bundles everything one HTTP call needs: the client config, where to send it, the method, an
 * optional content body, and the reader that turns the response into a T.
 */
package com.torronix.scan.agent.http;

import com.torronix.scan.agent.common.transport.Destination;
import com.torronix.scan.agent.common.transport.response.ResponseReader;

import java.util.Optional;

public final class HttpRequest<T> {

    public enum HttpMethod {
            POST(true), GET(false);

            /**
             * POST is true and GET is false; the constructor below does not check a body against
             * this flag.
             */
            public final boolean mayHaveBody;

            HttpMethod(boolean mayHaveBody) {
                this.mayHaveBody = mayHaveBody;
            }
        }

    public final HttpClientConfig config;
    public final Destination destination;
    public final HttpMethod method;
    public final Optional<ContentBody> body;
    public final ResponseReader<T> responseReader;

    public HttpRequest(
        HttpClientConfig config,
        Destination destination,
        HttpMethod method,
        Optional<ContentBody> body,
        ResponseReader<T> responseReader) {
        this.config = config;
        this.destination = destination;
        this.method = method;
        this.body = body;
        this.responseReader = responseReader;
    }
}
