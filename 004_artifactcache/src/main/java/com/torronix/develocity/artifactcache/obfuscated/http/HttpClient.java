/*
 * Sends one request through Armeria and turns its answer into an ApiResponse. Each call builds a
 * fresh client factory, which holds the TLS choice and is closed afterwards, then wraps the
 * request in a retrying client and hands the aggregated answer to the request's own parser.
 * Everything runs inside one try, so build, network and parse errors all come back as a failure.
 */
package com.torronix.develocity.artifactcache.obfuscated.http;

import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.RequestHeaders;
import com.linecorp.armeria.common.RequestHeadersBuilder;
import com.torronix.develocity.artifactcache.obfuscated.request.HttpRequest;
import com.torronix.develocity.artifactcache.obfuscated.request.RequestSpec;
import com.torronix.develocity.artifactcache.obfuscated.response.ApiResponse;
import com.torronix.develocity.artifactcache.obfuscated.response.HttpResponse;

/**
 * Blocking HTTP client for server requests. A request is tried up to its spec's attempt count on
 * 5xx answers, timeouts and connection failures; the last answer, whatever its status, goes to the
 * request's parser. Any failure is returned, not thrown.
 */
public class HttpClient {

    public <T> ApiResponse<T> execute(HttpRequest<T> request) {
        RequestSpec spec = request.spec();
        ClientFactoryBuilder factoryBuilder = ClientFactory.builder();
        // Certificate checking is turned off only when the spec allows an untrusted server, and
        // only for this call's factory.
        if (spec.settings().allowUntrustedServer()) {
            factoryBuilder.tlsNoVerify();
        }
        try (ClientFactory factory = factoryBuilder.build()) {
            RetryRule retryRule = RetryRule.builder().onServerErrorStatus().onException().thenBackoff();
            // maxTotalAttempts counts the first try, and Math.max keeps it at least 1 when the
            // spec gives 0 or less; a spec of 3 means one try plus two retries.
            WebClient client = WebClient.builder()
                .factory(factory)
                .responseTimeout(spec.settings().timeout())
                .decorator(RetryingClient.builder(retryRule).maxTotalAttempts(Math.max(1, spec.maxAttempts())).newDecorator())
                .build();
            RequestHeadersBuilder headers = RequestHeaders.builder(HttpMethod.valueOf(request.method().name()), request.endpoint().uri.toString());
            spec.headers().forEach(headers::add);
            HttpData body = request.body().map(HttpData::wrap).orElse(HttpData.empty());
            // The JSON content type is set only when there is a body; a missing body is sent as
            // empty data with no content type.
            if (!body.isEmpty()) {
                headers.contentType(MediaType.JSON_UTF_8);
            }
            AggregatedHttpResponse response = client.blocking().execute(com.linecorp.armeria.common.HttpRequest.of(headers.build(), body));
            return ApiResponse.success(request.parser().parse(new HttpResponse(request.endpoint().uri, response)));
        } catch (Exception e) {
            return ApiResponse.failure(e);
        }
    }
}
