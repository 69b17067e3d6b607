/*
 * Performs a check-in as a single GET to a fixed path on a non-public server and turns the reply
 * into a CheckInResult. checkIn builds the request from the connection settings and from a key
 * found in the access key registry. The HTTP client executes the request with parseResponse as the
 * body handler, and toResult maps the outcome onto a success or a failure. Only a JSON body yields
 * a payload; a problem document or any other content type is thrown as an exception.
 */
package com.torronix.develocity.artifactcache.obfuscated.checkin;

import java.io.IOException;
import java.util.Optional;

import com.torronix.develocity.artifactcache.obfuscated.accesskey.AccessKeyRegistry;
import com.torronix.develocity.artifactcache.obfuscated.http.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.http.ConnectionSpec;
import com.torronix.develocity.artifactcache.obfuscated.http.HttpClient;
import com.torronix.develocity.artifactcache.obfuscated.http.ServerAddress;
import com.torronix.develocity.artifactcache.obfuscated.json.JsonMapperFactory;
import com.torronix.develocity.artifactcache.obfuscated.payload.CheckInPayload;
import com.torronix.develocity.artifactcache.obfuscated.preconditions.Preconditions;
import com.torronix.develocity.artifactcache.obfuscated.problem.ProblemDetails;
import com.torronix.develocity.artifactcache.obfuscated.request.HttpRequest;
import com.torronix.develocity.artifactcache.obfuscated.request.HttpRequest.RequestMethod;
import com.torronix.develocity.artifactcache.obfuscated.request.RequestSpec;
import com.torronix.develocity.artifactcache.obfuscated.response.ApiResponse;
import com.torronix.develocity.artifactcache.obfuscated.response.HttpResponse;
import com.torronix.develocity.artifactcache.obfuscated.result.CheckInResult;
import com.torronix.develocity.artifactcache.obfuscated.util.Functions;

/**
 * Checks in the build agent with a non-public Develocity server over HTTP.
 */
public class DefaultBuildAgentCheckInAction implements BuildAgentCheckInAction {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String ACCEPT_HEADER = "Accept";
    /**
     * parseResponse checks only whether this header is present, not what it holds.
     */
    private static final String EDGE_HEADER = "X-Edge";

    private final HttpClient httpClient;
    private final ConnectionSpec connectionSpec;

    public DefaultBuildAgentCheckInAction(ConnectionSpec connectionSpec) {
        // A public address is rejected here at construction, so it never reaches checkIn.
        Preconditions.checkArgument(!connectionSpec.serverAddress.isPublic(), () -> {
            return "Checking in with a public Develocity server is unsupported";
        });
        this.httpClient = new HttpClient();
        this.connectionSpec = connectionSpec;
    }

    @Override
    public CheckInResult checkIn(AccessKeyRegistry accessKeyRegistry) {
        // Splitting on '/' gives the segments "", "build-agent", "checkin" and "v1", with the
        // leading empty segment coming from the initial slash; resolve receives them as they are.
        CacheEndpoint cacheEndpoint = connectionSpec.serverAddress.resolve("/build-agent/checkin/v1".split("/"));
        HttpRequest<CheckInResponse> request = new HttpRequest<>(
            buildRequestSpec(connectionSpec, accessKeyRegistry),
            cacheEndpoint,
            RequestMethod.GET,
            Optional.empty(),
            DefaultBuildAgentCheckInAction::parseResponse
        );
        // The attempt limit and headers come from the request spec built by buildRequestSpec.
        ApiResponse<CheckInResponse> checkInResponse = httpClient.execute(request);
        return Functions.apply(checkInResponse, apiResponse -> toResult(connectionSpec.serverAddress, apiResponse));
    }

    @Override
    public ServerAddress getServerAddress() {
        return connectionSpec.serverAddress;
    }

    private static CheckInResult toResult(
        ServerAddress serverAddress,
        ApiResponse<CheckInResponse> requestResult
    ) {
        // Both outcomes carry the server address, so callers can tell which server a result
        // belongs to.
        if (requestResult.isFailure()) {
            return CheckInResult.failure(serverAddress, requestResult.getFailure());
        } else {
            CheckInResponse response = requestResult.getValue();
            return CheckInResult.success(serverAddress, response.payload, response.viaEdge);
        }
    }

    private static CheckInResponse parseResponse(HttpResponse httpResponse) throws IOException {
        // A missing content type becomes the string "null", because switching on a null string
        // would throw; "null" falls to the default branch. Matching is exact, so
        // "application/json; charset=UTF-8" also goes to the default branch.
        String contentType = Optional.ofNullable(httpResponse.getContentType()).orElse("null");
        switch (contentType) {
            case "application/json":
                CheckInPayload checkInPayload = parsePayload(httpResponse);
                boolean viaEdge = httpResponse.getHeader(EDGE_HEADER) != null;
                return new CheckInResponse(checkInPayload, viaEdge);
            case "application/problem+json":
                // A problem document is parsed and thrown as its own exception rather than
                // returned.
                ProblemDetails problem = parseProblem(httpResponse);
                throw problem.toException();
            default:
                throw httpResponse.toUnexpectedResponseException();
        }
    }

    private static RequestSpec buildRequestSpec(ConnectionSpec connectionSpec, AccessKeyRegistry accessKeyRegistry) {
        // The key is looked up by the server's host together with the configured key. When none is
        // found, the request is sent without an Authorization header.
        Optional<String> accessKey = accessKeyRegistry.find(connectionSpec.serverAddress.getHost(), connectionSpec.accessKey);
        return RequestSpec.create(connectionSpec.requestSettings, builder -> {
            // Accept lists exactly the two content types that parseResponse can handle.
            builder.header(
                    ACCEPT_HEADER,
                    String.join(", ", "application/json", "application/problem+json")
                )
                .maxAttempts(MAX_ATTEMPTS);
            accessKey.ifPresent(it -> builder.header(AUTHORIZATION_HEADER, "Bearer " + it));
        });
    }

    private static CheckInPayload parsePayload(HttpResponse httpResponse) throws IOException {
        return JsonMapperFactory.get()
            .readValue(httpResponse.getBody(), CheckInPayload.class);
    }

    private static ProblemDetails parseProblem(HttpResponse httpResponse) throws IOException {
        return JsonMapperFactory.get()
            .readValue(httpResponse.getBody(), ProblemDetails.class);
    }

    /**
     * Carries the parsed payload and the edge flag from parseResponse to toResult.
     */
    private static final class CheckInResponse {
        final CheckInPayload payload;
        final boolean viaEdge;

        CheckInResponse(CheckInPayload payload, boolean viaEdge) {
            this.payload = payload;
            this.viaEdge = viaEdge;
        }
    }

}
