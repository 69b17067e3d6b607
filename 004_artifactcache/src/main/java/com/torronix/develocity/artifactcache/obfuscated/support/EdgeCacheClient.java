/*
 * Talks to a remote Edge node over HTTP through an Armeria WebClient. It checks in for a session
 * token, asks which cache keys exist, stores and looks up image manifests, and uploads and
 * downloads content archives. Every public operation first checks one shared terminal-failure
 * slot. Once a 403 or an incompatible Edge version has been recorded there, each later call fails
 * at once with that same exception. Each response passes through an Edge version tracker, which
 * can raise such a terminal failure. Successful store and restore responses also pass through a
 * trust-class tracker. Each request starts an event, attaches it to its request options and
 * commits it when the future completes.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import com.torronix.develocity.artifactcache.cli.exception.ArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.exception.TerminalArtifactCacheException;
import com.torronix.develocity.artifactcache.cli.util.VersionLoader;
import com.torronix.develocity.artifactcache.obfuscated.handshake.ClientIdentity;
import com.torronix.develocity.artifactcache.obfuscated.handshake.ClientVersion;
import com.torronix.develocity.artifactcache.obfuscated.handshake.Handshake;
import com.torronix.develocity.artifactcache.obfuscated.handshake.HandshakeReason;
import com.torronix.develocity.artifactcache.obfuscated.futures.FailedFutures;
import com.torronix.develocity.artifactcache.obfuscated.paths.DirectoryEnsurer;
import com.torronix.develocity.artifactcache.obfuscated.util.ExceptionWrapper;
import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.http.CacheEndpoint;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementException;
import com.torronix.develocity.artifactcache.obfuscated.entitlement.EntitlementVerifier;
import com.torronix.develocity.artifactcache.obfuscated.events.AttemptAware;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckExistenceEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.CheckInEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.DownloadEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.LookupEvent;
import com.torronix.develocity.artifactcache.obfuscated.events.StoreContentEvent;
import com.torronix.develocity.artifactcache.obfuscated.model.EntrySizes;
import com.torronix.develocity.artifactcache.obfuscated.model.KeyQuery;
import com.torronix.develocity.artifactcache.obfuscated.model.LookupRequest;
import com.torronix.develocity.artifactcache.obfuscated.model.SessionToken;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeLocation;
import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;
import com.torronix.develocity.artifactcache.obfuscated.content.ElementType;
import com.torronix.develocity.artifactcache.obfuscated.content.PackageUrl;
import com.torronix.develocity.artifactcache.obfuscated.content.TrustClass;
import com.torronix.develocity.artifactcache.obfuscated.restore.RestoreSession;
import com.torronix.develocity.artifactcache.obfuscated.restore.StoreSession.StoreObserver;
import com.torronix.develocity.artifactcache.obfuscated.requests.RequestOptionsDecorator;
import com.torronix.develocity.artifactcache.obfuscated.api.version.ApiVersionHolder;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersion;
import com.torronix.develocity.artifactcache.obfuscated.edge.EdgeVersionConstants;
import com.torronix.enterprise.java.storage.StorageSize;
import com.linecorp.armeria.client.ClientFactory;
import com.linecorp.armeria.client.ClientFactoryBuilder;
import com.linecorp.armeria.client.RequestOptions;
import com.linecorp.armeria.client.RequestOptionsBuilder;
import com.linecorp.armeria.client.WebClient;
import com.linecorp.armeria.client.WebClientBuilder;
import com.linecorp.armeria.client.logging.LoggingClient;
import com.linecorp.armeria.client.retry.RetryRule;
import com.linecorp.armeria.client.retry.RetryingClient;
import com.linecorp.armeria.common.AggregatedHttpResponse;
import com.linecorp.armeria.common.HttpData;
import com.linecorp.armeria.common.HttpMethod;
import com.linecorp.armeria.common.HttpRequest;
import com.linecorp.armeria.common.HttpRequestBuilder;
import com.linecorp.armeria.common.HttpStatus;
import com.linecorp.armeria.common.MediaType;
import com.linecorp.armeria.common.ResponseHeaders;
import com.linecorp.armeria.common.SplitHttpResponse;
import com.linecorp.armeria.common.stream.ByteStreamMessage;
import com.linecorp.armeria.common.stream.StreamMessage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache client bound to one Edge location and one WebClient. After construction it holds no
 * mutable state other than the terminal-failure slot and the two header trackers, and those use
 * atomics so that concurrent responses can update them.
 */
class EdgeCacheClient implements CacheClient {

    /**
     * Request paths are relative to the endpoint that the constructor builds with the
     * "artifact-cache" path, so the full request path starts with that segment.
     */
    private static final String CHECK_IN_PATH = "/check-in";
    private static final String CHECK_IN_V2_PATH = "/check-in/v2";
    private static final String LOOKUP_LATEST_PATH = "/cache/lookup-latest";
    private static final String CHECK_EXISTENCE_PATH = "/cache/check-existence";
    private static final String CACHE_PATH_PREFIX = "/cache/";
    /** Response size ceiling for check-in requests. */
    private static final long MAX_RESPONSE_BYTES = StorageSize.a(64L).getBytes();
    /** HTTP/2 initial connection and stream window size, unless overridden by system properties. */
    private static final int HTTP2_WINDOW_SIZE = (int) StorageSize.b(16L).getBytes();
    /**
     * Armeria's own tuning property names. When either one is set, configureHttp2Windows leaves
     * that window to the value from the property instead of HTTP2_WINDOW_SIZE.
     */
    private static final String CONNECTION_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialConnectionWindowSize";
    private static final String STREAM_WINDOW_PROPERTY = "com.linecorp.armeria.defaultHttp2InitialStreamWindowSize";

    /**
     * These must be compile-time constants because the response handlers use them as switch case
     * labels.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
    private static final int HTTP_FORBIDDEN = 403;
    private static final int HTTP_PAYLOAD_TOO_LARGE = 413;
    private static final int HTTP_UNPROCESSABLE = 422;

    /**
     * Shared by unexpectedResponse and missingTokenException, for example "Unexpected response
     * from Edge node when checking in (status=502)".
     */
    private static final String UNEXPECTED_RESPONSE_PREFIX = "Unexpected response from Edge node when ";

    /** End-user help pages. */
    static final String CLI_VERSION_HELP_URL = "https://docs.example/help/artifact-cache-cli-troubleshooting-cli-version-too-old";
    static final String TROUBLESHOOTING_URL = "https://docs.example/help/artifact-cache-cli-troubleshooting";
    /**
     * Formats the JWT issue and expiry instants in acceptToken as UTC ISO-8601 timestamps ending
     * in Z.
     */
    private static final DateTimeFormatter ISO_INSTANT_FORMAT = DateTimeFormatter.ISO_INSTANT;

    /**
     * Sent on both store (PUT) and download (GET) requests, with the element type's header value.
     */
    static final String ENTRY_TYPE_HEADER = "X-Universal-Cache-Entry-Type";
    /**
     * Carries the package-URL string of the strong identity on content uploads, and only when one
     * can be produced.
     */
    static final String ENTRY_IDENTITY_HEADER = "X-Universal-Cache-Entry-Identity";
    /**
     * Read on a 422 content store and on a 404 download; its comma-separated rule ids are always
     * passed through describeRuleIds before they are shown.
     */
    static final String BLOCKED_BY_HEADER = "X-Artifact-Cache-Blocked-By";
    /**
     * Read on a 422 content store that has no block header; only the exact value MISSING_IDENTITY
     * is treated specially.
     */
    static final String REJECTED_HEADER = "X-Artifact-Cache-Rejected";

    /** {@link #REJECTED_HEADER} value for a rejection caused by a missing entry identity (HTTP 422). */
    static final String MISSING_IDENTITY = "missing-identity";

    /**
     * One rule id is 1 to 100 characters of letters, digits, dot, underscore, colon or hyphen.
     * "rule-7" matches, while "rule 7" (space) or an empty string does not.
     */
    private static final Pattern RULE_ID_PATTERN = Pattern.compile("[A-Za-z0-9._:-]{1,100}");
    /**
     * A block header with more than this many ids is shown as the placeholder, even when every id
     * matches the pattern.
     */
    private static final int MAX_RULE_IDS = 20;

    /** Trust-classification header on successful store and restore responses. */
    static final String TRUST_CLASS_HEADER = "X-Trust-Class-Applied";
    /**
     * trustClassOf compares these exactly and case-sensitively, so a header value of "trusted"
     * counts as unreadable.
     */
    static final String TRUSTED_VALUE = "TRUSTED";
    static final String UNTRUSTED_VALUE = "UNTRUSTED";
    /** Upload size limit header on check-existence responses. */
    public static final String MAX_ENTRY_SIZE_HEADER = "X-Max-Entry-Size-Bytes";
    /**
     * Read on lookup responses; a missing header becomes "unknown-name" in the returned
     * coordinates, and the field stays unset in the lookup event.
     */
    public static final String MATCHED_IMAGE_KEY_HEADER = "X-Matched-Image-Key";

    private static final Logger LOG = LoggerFactory.getLogger(EdgeCacheClient.class);

    /**
     * Placeholder text used both for a missing CLI version and for an unknown or absent Edge
     * version.
     */
    static final String UNKNOWN_VERSION = "unknown";
    /**
     * Loaded once at class initialization. When it is empty, the client identity carries "unknown"
     * and no User-Agent header is added.
     */
    static final Optional<String> CLI_VERSION = VersionLoader.loadVersion();

    /**
     * Builds the identity sent on v2 check-in. The CLI version defaults to "unknown", and the API
     * version is parsed and encoded as a header value. ClientVersion.parse runs outside the try,
     * so an exception from it is not turned into an empty result here. Only
     * IllegalArgumentException or IllegalStateException from the encoding or the record
     * constructor is caught. In that case the result is empty and the check-in request goes out
     * without the identity header.
     */
    static Optional<ClientIdentity> createClientIdentity(Optional<String> cliVersion, @Nullable String apiVersionString) {
        ClientVersion apiVersion = ClientVersion.parse(apiVersionString);
        try {
            return Optional.of(new ClientIdentity(
                "artifact-cache-cli",
                cliVersion.orElse(UNKNOWN_VERSION),
                apiVersion.toHeaderValue(),
                List.of()
            ));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // SLF4J fills the single {} with the header name and logs the trailing exception with
            // its stack trace, because that exception is the last argument and has no placeholder.
            LOG.warn("Bundled CLI version or API version could not be encoded into the {} header; omitting the header from check-in", "X-Develocity-Client", e);
            return Optional.empty();
        }
    }

    /**
     * Computed once per class load and shared by every instance; buildCheckInRequest reads it on
     * each check-in.
     */
    static final Optional<ClientIdentity> CLIENT_IDENTITY = createClientIdentity(CLI_VERSION, ApiVersionHolder.apiVersion());

    /**
     * Stays null until the first terminal failure. compareAndSet in recordTerminal lets only that
     * first failure in. Nothing in this class clears it, so every later operation on this instance
     * fails fast with the stored exception.
     */
    private final AtomicReference<TerminalState> terminalFailure = new AtomicReference<>();

    private final EdgeLocation edgeLocation;
    private final WebClient webClient;
    /**
     * The ClientFactory behind webClient; close() closes it, which shuts down the connections this
     * client uses.
     */
    private final AutoCloseable factoryCloser;
    private final EntitlementVerifier tokenVerifier;
    private final EdgeVersionTracker edgeVersionTracker;
    private final TrustClassTracker trustClassTracker;
    private final ConsoleLogger consoleLogger;

    /**
     * Builds the endpoint, the WebClient and its factory, and the two trackers. The version
     * tracker's reporter sends incompatible versions through failTerminal with forbidden and
     * recognizedReason both false, so they share the terminal slot with 403 failures.
     */
    EdgeCacheClient(EdgeLocation edgeLocation, String cliAccessToken, HttpVersionPolicy httpMode, Duration edgeResponseTimeout, EntitlementVerifier tokenVerifier, ConsoleLogger consoleLogger, boolean allowUntrustedServer) {
        this.edgeLocation = edgeLocation;
        CacheEndpoint serverEndpoint = edgeLocation.endpoint()
            .withPath("artifact-cache");
        ClientBundle bundle = createClientBundle(serverEndpoint, cliAccessToken, httpMode, edgeResponseTimeout, allowUntrustedServer);
        this.webClient = bundle.client();
        this.factoryCloser = bundle.factoryCloser();
        this.tokenVerifier = tokenVerifier;
        this.consoleLogger = consoleLogger;
        // The context phrase here is the exception's own message. Only the first recorded failure
        // reaches onRecorded, and later version failures go to a no-op quiet consumer, so they are
        // not logged again.
        this.edgeVersionTracker = new EdgeVersionTracker(consoleLogger, (exception, onRecorded) -> failTerminal(exception, exception::getMessage, onRecorded, message -> {}, false, false));
        this.trustClassTracker = new TrustClassTracker(consoleLogger);
    }

    @Override
    public Optional<EdgeLocation> fetchDeployment() {
        // Always present: the location given to the constructor.
        return Optional.of(edgeLocation);
    }

    @Override
    public Optional<EdgeVersion> getEdgeVersion() {
        // Empty until a response carries a readable X-Edge header; after that it holds the most
        // recent one.
        return edgeVersionTracker.getCurrentVersion();
    }

    /**
     * Pairs the WebClient with the factory that owns its resources, so the constructor can keep
     * both and close() can release the factory.
     */
    private record ClientBundle(WebClient client, AutoCloseable factoryCloser) {
    }

    /**
     * Parses the X-Edge response header. It keeps the latest version and logs each distinct
     * version once at verbose level. A missing header produces a single notice, and an unknown or
     * too-old version is reported through ReportAndFail and thrown.
     */
    static class EdgeVersionTracker {

        public static final String EDGE_VERSION_HEADER = "X-Edge";
        static final EdgeVersion MINIMUM_EDGE_VERSION = EdgeVersionConstants.MINIMUM_REQUIRED;

        /**
         * Set once, so the missing-header notice appears only once per tracker, even when
         * responses arrive concurrently.
         */
        private final AtomicBoolean missingHeaderLogged = new AtomicBoolean(false);
        /**
         * Thread-safe set of formatted versions already logged; add returns true only the first
         * time, so "2.5.0" is logged once however many responses carry it.
         */
        private final Set<String> seenVersions = new CopyOnWriteArraySet<>();
        /**
         * Holds an Optional so that readers always get a non-null value; it starts empty.
         */
        private final AtomicReference<Optional<EdgeVersion>> currentVersion = new AtomicReference<>(Optional.empty());
        private final ConsoleLogger consoleLogger;
        private final ReportAndFail reportAndFail;

        EdgeVersionTracker(ConsoleLogger consoleLogger, ReportAndFail reportAndFail) {
            this.consoleLogger = consoleLogger;
            this.reportAndFail = reportAndFail;
        }

        /** Reads the {@code X-Edge} header of a cache operation response; an incompatible version is reported as a warning. */
        void recordEdgeVersion(ResponseHeaders headers) {
            applyEdgeHeader(headers, true);
        }

        /** Reads the {@code X-Edge} header of a check-in response; an incompatible version is reported at info level. */
        void observeEdgeVersion(ResponseHeaders headers) {
            applyEdgeHeader(headers, false);
        }

        /** The version of the remote Edge node, as last observed from its {@code X-Edge} response headers. */
        Optional<EdgeVersion> getCurrentVersion() {
            return currentVersion.get();
        }

        /**
         * A missing header neither changes the current version nor fails anything, so older Edge
         * nodes without the header keep working apart from the one-time notice.
         */
        private void applyEdgeHeader(ResponseHeaders headers, boolean reportLoudly) {
            String edgeHeaderValue = headers.get(EDGE_VERSION_HEADER);
            if (edgeHeaderValue == null) {
                if (missingHeaderLogged.compareAndSet(false, true)) {
                    consoleLogger.notice("Edge did not return the expected %s header", EDGE_VERSION_HEADER);
                }
            } else {
                applyEdgeVersionValue(edgeHeaderValue, reportLoudly);
            }
        }

        /**
         * Order matters here. An unknown version throws before currentVersion is set, so the
         * previous value stays. A parsed version that is too old is stored and logged first, and
         * only then raises the failure.
         */
        private void applyEdgeVersionValue(String edgeHeaderValue, boolean reportLoudly) {
            EdgeVersion edgeVersion = EdgeVersion.parse(edgeHeaderValue);
            if (edgeVersion.isUnknown()) {
                reportIncompatibleEdge("Could not determine Edge node version from %s header".formatted(EDGE_VERSION_HEADER), reportLoudly);
            }

            currentVersion.set(Optional.of(edgeVersion));

            if (seenVersions.add(formatEdgeVersion(edgeVersion))) {
                consoleLogger.verbose("Edge returns expected %s header: %s", EDGE_VERSION_HEADER, formatEdgeVersion(edgeVersion));
            }

            // isAtLeast decides compatibility, so a version equal to MINIMUM_EDGE_VERSION passes
            // and only an older one fails.
            if (!edgeVersion.isAtLeast(MINIMUM_EDGE_VERSION)) {
                reportIncompatibleEdge("Incompatible Edge node version: Edge node version %s is not compatible with this CLI. Minimum required Edge version: %s. Please upgrade the Edge node."
                    .formatted(formatEdgeVersion(edgeVersion), formatEdgeVersion(MINIMUM_EDGE_VERSION)), reportLoudly);
            }
        }

        /**
         * Always throws. The thrown exception is whatever report returns. With the constructor's
         * lambda that is the first recorded terminal exception, which may come from an earlier 403
         * rather than this message.
         */
        private void reportIncompatibleEdge(String message, boolean reportLoudly) {
            TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
            // reporterFor decides the level: loud for cache operations (warn with the exception
            // attached), quiet for check-in (info).
            throw reportAndFail.report(exception, reporterFor(consoleLogger, exception, reportLoudly));
        }

        /**
         * The implementation records the failure, may call onRecorded with the message, and must
         * return the exception for the caller to throw.
         */
        @FunctionalInterface
        interface ReportAndFail {
            RuntimeException report(TerminalArtifactCacheException exception, Consumer<String> onRecorded);
        }

    }

    /** Reads the applied trust classification from Edge responses, logging a missing or unreadable header once. */
    static class TrustClassTracker {

        /**
         * Separate flags, so a missing header and an unreadable value are each noticed once,
         * independently of each other.
         */
        private final AtomicBoolean missingHeaderLogged = new AtomicBoolean(false);
        private final AtomicBoolean unreadableHeaderLogged = new AtomicBoolean(false);
        private final ConsoleLogger consoleLogger;

        TrustClassTracker(ConsoleLogger consoleLogger) {
            this.consoleLogger = consoleLogger;
        }

        /**
         * Maps the header to TRUSTED or UNTRUSTED only on an exact match. An absent or
         * unrecognized value yields empty, which callers pass on to the observers. The notices say
         * that such entries are not counted as trusted.
         */
        Optional<TrustClass> trustClassOf(ResponseHeaders headers) {
            String value = headers.get(TRUST_CLASS_HEADER);
            if (value == null) {
                if (missingHeaderLogged.compareAndSet(false, true)) {
                    consoleLogger.notice("Edge did not report an applied trust classification (%s header); entries without one are not counted as trusted",
                        TRUST_CLASS_HEADER);
                }
                return Optional.empty();
            }
            if (TRUSTED_VALUE.equals(value)) {
                return Optional.of(TrustClass.TRUSTED);
            }
            if (UNTRUSTED_VALUE.equals(value)) {
                return Optional.of(TrustClass.UNTRUSTED);
            }
            if (unreadableHeaderLogged.compareAndSet(false, true)) {
                consoleLogger.notice("Edge reported an applied trust classification this CLI cannot read (%s: %s); entries carrying it are not counted as trusted",
                    TRUST_CLASS_HEADER, value);
            }
            return Optional.empty();
        }

    }

    /**
     * Empty when the header is absent; otherwise the last value of the header, read as a byte
     * count.
     */
    private static Optional<StorageSize> readSizeHeader(AggregatedHttpResponse response, String headerName) {
        return Optional.ofNullable(response.headers().getLastLong(headerName)).map(StorageSize::ofBytes);
    }

    /**
     * Sends the v2 check-in with a response-size cap. If the Edge answers 404, the same event is
     * reused for a fallback to the plain /check-in path. Any other status is handled as a v2
     * response. The check-in event is committed once, after whichever path finishes, whether it
     * succeeded or failed.
     */
    @Override
    public CompletableFuture<ServerState> fetchHandshake() {
        // Context phrase for 403 and terminal-failure messages. Check-in reports at info level
        // rather than as a warning.
        Supplier<String> contextPhrase = () -> "Unauthorized access to remote cache during check-in";
        CompletableFuture<ServerState> terminal = failIfTerminal(contextPhrase, consoleLogger::info);
        if (terminal != null) {
            return terminal;
        }
        CheckInEvent checkInEvent = new CheckInEvent();
        checkInEvent.begin();

        // The whole body is aggregated in memory, so the check-in body is capped at
        // MAX_RESPONSE_BYTES, while other requests are left uncapped.
        return webClient
            .execute(buildCheckInRequest(CLIENT_IDENTITY), requestOptionsWithLimit(checkInEvent, MAX_RESPONSE_BYTES))
            .aggregate()
            .thenCompose(response -> response.status().code() == HTTP_NOT_FOUND
                ? sendCheckIn(checkInEvent, contextPhrase)
                : CompletableFuture.completedFuture(completeCheckIn(response, contextPhrase, checkInEvent)))
            .whenComplete((result, error) -> {
                // whenComplete passes the original result or error through unchanged; it only
                // commits the event.
                if (checkInEvent.shouldCommit()) {
                    checkInEvent.commit();
                }
            });
    }

    /** Builds the v2 check-in request, carrying the client identity header when one is available. */
    static HttpRequest buildCheckInRequest(Optional<ClientIdentity> clientIdentity) {
        // GET on the v2 path. The identity header is added only when CLIENT_IDENTITY could be
        // built.
        HttpRequestBuilder builder = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_V2_PATH);
        clientIdentity.ifPresent(identity -> builder.header("X-Develocity-Client", identity.headerValue()));
        return builder.build();
    }

    /**
     * Legacy check-in: on 200 the whole body text is taken as the token, and no handshake is ever
     * returned from this path.
     */
    private CompletableFuture<ServerState> sendCheckIn(CheckInEvent checkInEvent, Supplier<String> contextPhrase) {
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CHECK_IN_PATH)
            .build();

        return webClient
            .execute(request, requestOptionsWithLimit(checkInEvent, MAX_RESPONSE_BYTES))
            .aggregate()
            .thenApply(response -> {
                // The version check comes before the 403 check, so an incompatible Edge version is
                // thrown even when the status is 403.
                edgeVersionTracker.observeEdgeVersion(response.headers());
                checkForbiddenQuietly(response, contextPhrase);
                // Any status other than 200 or 403, including a second 404, becomes an
                // ArtifactCacheException from unexpectedResponse.
                if (response.status().code() == HTTP_OK) {
                    return acceptToken(response.contentUtf8(), Optional.empty(), checkInEvent);
                }
                throw unexpectedResponse("checking in", response);
            });
    }

    /**
     * v2 check-in handling. A 200 body is parsed as a JSON SessionToken, and a null result or a
     * null token raises missingTokenException. A handshake is passed on only when the parsed token
     * includes one.
     */
    private ServerState completeCheckIn(AggregatedHttpResponse response, Supplier<String> contextPhrase, CheckInEvent checkInEvent) {
        edgeVersionTracker.observeEdgeVersion(response.headers());
        checkForbiddenQuietly(response, contextPhrase);
        if (response.status().code() == HTTP_OK) {
            SessionToken sessionToken = parseCheckInBody(response);
            String sessionTokenValue = sessionToken == null ? null : sessionToken.token();
            if (sessionTokenValue == null) {
                throw missingTokenException();
            }
            Optional<Handshake> handshake = Optional.ofNullable(sessionToken.handshake());
            return acceptToken(sessionTokenValue, handshake, checkInEvent);
        }
        throw unexpectedResponse("checking in", response);
    }

    /**
     * Any RuntimeException from JSON parsing is reported the same way as a missing token, so
     * malformed JSON and an absent token give the same message.
     */
    private static SessionToken parseCheckInBody(AggregatedHttpResponse response) {
        try {
            return JsonMapper.fromJson(response.contentUtf8(), SessionToken.class);
        } catch (RuntimeException e) {
            throw missingTokenException();
        }
    }

    /**
     * Verifies the token and turns its entitlements into the ServerState. It also copies the JWT
     * times and flags into the check-in event and logs them at info level. An EntitlementException
     * is rethrown unchanged.
     */
    private ServerState acceptToken(String token, Optional<Handshake> handshake, CheckInEvent checkInEvent) {
        EntitlementVerifier.Entitlements entitlements;
        try {
            entitlements = tokenVerifier.entitlements(token);
        } catch (EntitlementException entitlementError) {
            // When verification fails, any handshake verdict in the same response is only logged,
            // never acted on; a null status prints as "unknown".
            handshake.ifPresent(hs -> consoleLogger.info(
                "The deployment also reported handshake status %s (%s) in the same response. That response's token could not be verified, so the verdict was not acted on.",
                hs.status() == null ? "unknown" : hs.status(),
                describeHandshakeReason(hs.reason())));
            throw entitlementError;
        }
        // Stored as epoch milliseconds on the event, while the log line below prints the same
        // instants in ISO format.
        checkInEvent.jwtIssuedAt = entitlements.issuedAt().toEpochMilli();
        checkInEvent.jwtExpiresAt = entitlements.expiresAt().toEpochMilli();
        checkInEvent.artifactCacheEnabled = entitlements.artifactCache();
        checkInEvent.setupCacheEnabled = entitlements.setupCache();
        consoleLogger.info("Check-in with Edge returned JWT (issuedAt=%s, expiresAt=%s, artifactCache=%s, setupCache=%s)",
            ISO_INSTANT_FORMAT.format(entitlements.issuedAt()),
            ISO_INSTANT_FORMAT.format(entitlements.expiresAt()),
            entitlements.artifactCache() ? "enabled" : "disabled",
            entitlements.setupCache() ? "enabled" : "disabled");
        return new ServerState(entitlements.artifactCache(), entitlements.setupCache(), handshake);
    }

    private static ArtifactCacheException missingTokenException() {
        return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "checking in (no readable token in the response)");
    }

    /**
     * Positive codes produce messages such as "... when checking for existing entries
     * (status=500)". A code of zero or less gives "(no status)" instead.
     */
    static ArtifactCacheException unexpectedResponse(String operation, AggregatedHttpResponse response) {
        int status = response.status().code();
        if (status > 0) {
            return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "%s (status=%d)"
                .formatted(operation, status));
        } else {
            return new ArtifactCacheException(UNEXPECTED_RESPONSE_PREFIX + "%s (no status)"
                .formatted(operation));
        }
    }

    /**
     * POSTs the keys as JSON. A 200 answer yields the per-key sizes plus the optional upload size
     * limit from MAX_ENTRY_SIZE_HEADER. Anything else is either a terminal 403 or an
     * unexpected-response failure.
     */
    @Override
    public CompletableFuture<ContentSizes> fetchSizes(List<String> cacheKeys) {
        Supplier<String> contextPhrase = () -> "Unauthorized access to remote cache while checking for existing entries";
        CompletableFuture<ContentSizes> terminal = failIfTerminal(contextPhrase, consoleLogger::info);
        if (terminal != null) {
            return terminal;
        }
        CheckExistenceEvent checkExistenceEvent = new CheckExistenceEvent();
        // Recorded before the request so that missingCount can be derived later. For example, 5
        // requested and 3 sizes returned give foundCount 3 and missingCount 2.
        checkExistenceEvent.requestedCount = cacheKeys.size();
        checkExistenceEvent.begin();
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(CHECK_EXISTENCE_PATH)
            .content(MediaType.JSON_UTF_8, KeyQuery.of(cacheKeys).describe())
            .build();

        return webClient
            .execute(request, requestOptions(checkExistenceEvent))
            .aggregate()
            .thenApply(response -> {
                edgeVersionTracker.recordEdgeVersion(response.headers());
                checkForbiddenLoudly(response, contextPhrase);
                if (response.status().code() == HTTP_OK) {
                    EntrySizes result = JsonMapper.fromJson(response.contentUtf8(), EntrySizes.class);
                    return new ContentSizes(result.entrySizes(), readSizeHeader(response, MAX_ENTRY_SIZE_HEADER));
                }
                // Set here for non-200 answers; the |= in whenComplete also covers 403s and
                // transport errors, which never reach this line.
                checkExistenceEvent.failed = true;
                throw unexpectedResponse("checking for existing entries", response);
            })
            .whenComplete((sizes, error) -> {
                if (checkExistenceEvent.shouldCommit()) {
                    checkExistenceEvent.failed |= error != null;
                    if (sizes != null) {
                        checkExistenceEvent.foundCount = sizes.getSizes().size();
                        checkExistenceEvent.missingCount = checkExistenceEvent.requestedCount - checkExistenceEvent.foundCount;
                    }
                    checkExistenceEvent.commit();
                }
            });
    }

    /** 403 check whose terminal failure is reported as a warning. */
    private void checkForbiddenLoudly(AggregatedHttpResponse response, Supplier<String> contextPhrase) {
        throwIfForbidden(response, contextPhrase, true);
    }

    /** 403 check whose terminal failure is reported at info level. */
    private void checkForbiddenQuietly(AggregatedHttpResponse response, Supplier<String> contextPhrase) {
        throwIfForbidden(response, contextPhrase, false);
    }

    /**
     * On 403 it builds the message from the headers and records the failure as forbidden, flagged
     * as a recognized reason when the Edge reports a CLI-version rejection. It then throws the
     * first recorded terminal exception. Only the first failure reaches the loud or quiet
     * reporter; later ones are logged at info level.
     */
    private void throwIfForbidden(AggregatedHttpResponse response, Supplier<String> contextPhrase, boolean reportLoudly) {
        if (response.status().code() == HTTP_FORBIDDEN) {
            ResponseHeaders headers = response.headers();
            String message = forbiddenMessage(headers);
            TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
            throw failTerminal(exception, contextPhrase, recordingReporter(headers, message, contextPhrase, reporterFor(consoleLogger, exception, reportLoudly)),
                consoleLogger::info, true, isCliVersionRejected(headers));
        }
    }

    /**
     * Loud reporting is a warning that carries the exception; quiet reporting is an info message
     * without it.
     */
    private static Consumer<String> reporterFor(ConsoleLogger consoleLogger, TerminalArtifactCacheException exception, boolean reportLoudly) {
        return reportLoudly ? message -> consoleLogger.warn(message, exception) : consoleLogger::info;
    }

    /** Reports the CLI-version message for a recognized CLI rejection, otherwise the context phrase. */
    private static Consumer<String> recordingReporter(ResponseHeaders headers, String message, Supplier<String> contextPhrase, Consumer<String> onRecorded) {
        // The string from failTerminal is ignored. A CLI-version rejection reports the full
        // upgrade message, and any other 403 reports only the context phrase, without ":
        // <exception message>".
        String recorded = isCliVersionRejected(headers) ? message : contextPhrase.get();
        return unused -> onRecorded.accept(recorded);
    }

    private static boolean isCliVersionRejected(ResponseHeaders headers) {
        // Exact, case-sensitive comparison; a missing header or any other value is not a
        // CLI-version rejection.
        return "CLI-Version-Below-Minimum".equals(headers.get("X-Artifact-Cache-Cli-Rejection-Reason"));
    }

    private boolean recordTerminal(TerminalArtifactCacheException exception, boolean forbidden, boolean recognizedReason) {
        // Returns true only for the first caller, so concurrent failures cannot overwrite the
        // stored exception or its flags.
        return terminalFailure.compareAndSet(null, new TerminalState(exception, forbidden, recognizedReason));
    }

    private TerminalArtifactCacheException terminalException() {
        // Only called after recordTerminal, so the slot is set and requireNonNull does not throw.
        return Objects.requireNonNull(terminalFailure.get()).exception();
    }

    private static Supplier<String> withExceptionMessage(Supplier<String> contextPhrase, TerminalArtifactCacheException exception) {
        // For example: "Unauthorized access to remote cache during check-in: Access to the remote
        // cache was denied by the Edge node (HTTP 403)".
        return () -> contextPhrase.get() + ": " + exception.getMessage();
    }

    /** Only the first terminal failure is recorded and reported; later ones are passed to the quiet consumer. */
    private RuntimeException failTerminal(TerminalArtifactCacheException exception, Supplier<String> contextPhrase, Consumer<String> onRecorded, Consumer<String> onQuiet, boolean forbidden, boolean recognizedReason) {
        if (recordTerminal(exception, forbidden, recognizedReason)) {
            // On first recording, a forbidden failure passes "phrase: message" to the reporter and
            // a version failure passes the phrase alone.
            onRecorded.accept(forbidden ? withExceptionMessage(contextPhrase, exception).get() : contextPhrase.get());
        } else {
            // A later failure is logged through onQuiet with the same wording failIfTerminal would
            // use for the stored failure, not for the new exception.
            onQuiet.accept(terminalMessageSupplier(contextPhrase, Objects.requireNonNull(terminalFailure.get())).get());
        }
        // Returns the stored exception, which may be an earlier one, so every caller throws the
        // same instance.
        return terminalException();
    }

    /**
     * The 403 path for store, lookup and download. It works like throwIfForbidden but with
     * caller-chosen consumers, such as storeObserver::failed for the first report and logFailure
     * afterwards. It returns the exception so that the caller's switch can throw it.
     */
    private RuntimeException terminalFromHeaders(ResponseHeaders headers, Supplier<String> contextPhrase, Consumer<String> onRecorded, Consumer<String> onQuiet) {
        String message = forbiddenMessage(headers);
        TerminalArtifactCacheException exception = new TerminalArtifactCacheException(message);
        return failTerminal(exception, contextPhrase, recordingReporter(headers, message, contextPhrase, onRecorded), onQuiet, true, isCliVersionRejected(headers));
    }

    @Nullable
    private <T> CompletableFuture<T> failIfTerminal(Supplier<String> contextPhrase, Consumer<String> onQuiet) {
        TerminalState terminal = terminalFailure.get();
        if (terminal == null) {
            return null;
        }
        onQuiet.accept(terminalMessageSupplier(contextPhrase, terminal).get());
        return FailedFutures.failed(terminal.exception());
    }

    private static Supplier<String> terminalMessageSupplier(Supplier<String> contextPhrase, TerminalState terminal) {
        // A version failure always shows its own message. A 403 shows its message only for a
        // CLI-version rejection. For a plain 403, the current operation's phrase is shown instead:
        // an upload of hash abc then logs "Unauthorized access to remote cache. Could not store
        // content: abc".
        if (!terminal.forbidden()) {
            return terminal.exception()::getMessage;
        }
        return terminal.recognizedReason() ? terminal.exception()::getMessage : contextPhrase;
    }

    static String formatEdgeVersion(EdgeVersion edgeVersion) {
        // Major 2, minor 5 and micro 0 format as "2.5.0".
        return "%d.%d.%d".formatted(edgeVersion.getMajor(), edgeVersion.getMinor(), edgeVersion.getMicro());
    }

    static boolean hasKnownEdgeVersion(Optional<EdgeVersion> edgeVersion) {
        // False for an empty Optional and for a version whose isUnknown is true.
        return edgeVersion.filter(version -> !version.isUnknown()).isPresent();
    }

    static String describeEdgeVersion(Optional<EdgeVersion> edgeVersion) {
        // Returns "unknown" in both cases where hasKnownEdgeVersion is false.
        return hasKnownEdgeVersion(edgeVersion) ? formatEdgeVersion(edgeVersion.get()) : UNKNOWN_VERSION;
    }

    static String cliVersionOrUnknown() {
        return CLI_VERSION.orElse(UNKNOWN_VERSION);
    }

    static Object describeHandshakeReason(@Nullable HandshakeReason reason) {
        // Returns the reason itself when one is set, so %s formatting prints its string form; null
        // and REASON_NONE both print "none reported".
        return reason == null || reason == HandshakeReason.REASON_NONE
            ? "none reported"
            : reason;
    }

    private static String forbiddenMessage(ResponseHeaders headers) {
        // The CLI-version message names the bundled CLI version, or "unknown" when it is not
        // available.
        if (isCliVersionRejected(headers)) {
            return "This Artifact Cache CLI version (%s) is not compatible with the configured Edge node. See %s to check your version and upgrade.".formatted(cliVersionOrUnknown(), CLI_VERSION_HELP_URL);
        }
        return "Access to the remote cache was denied by the Edge node (HTTP 403)";
    }

    @Override
    public CompletableFuture<Boolean> putEntry(String contentHash, String manifestContent, StoreObserver storeObserver) {
        byte[] compressedManifest = ManifestCodec.encode(manifestContent);
        return storeStream(ElementType.ImageElementType.instance(), contentHash, StreamMessage.of(HttpData.wrap(compressedManifest)), compressedManifest.length, storeObserver, Optional.empty());
    }

    @Override
    public CompletableFuture<Boolean> upload(ElementType entryType, String cacheKey, Path archive, long archiveLength, StoreObserver storeObserver, Optional<PackageUrl> strongIdentity) {
        return storeStream(entryType, cacheKey, StreamMessage.of(archive), archiveLength, storeObserver, strongIdentity);
    }

    /**
     * Shared PUT path for images and content. It fails fast on a stored terminal failure, then
     * sends the length, entry type and optional identity headers. It returns true only on 200. A
     * 403 becomes a terminal exception, and every other status is reported to the observer and
     * yields false.
     */
    private CompletableFuture<Boolean> storeStream(ElementType entryType, String hash, StreamMessage<HttpData> stream, long contentLength, StoreObserver storeObserver, Optional<PackageUrl> strongIdentity) {
        boolean isImageEntry = entryType instanceof ElementType.ImageElementType;
        Supplier<String> contextPhrase = isImageEntry
            ? () -> "Unauthorized access to remote cache. Could not store image: " + hash
            : () -> "Unauthorized access to remote cache. Could not store content: " + hash;
        CompletableFuture<Boolean> terminal = failIfTerminal(contextPhrase, storeObserver::logFailure);
        if (terminal != null) {
            return terminal;
        }

        HttpRequestBuilder requestBuilder = HttpRequest.builder()
            .method(HttpMethod.PUT)
            .path(CACHE_PATH_PREFIX + hash)
            .header("Content-Length", String.valueOf(contentLength))
            .header(ENTRY_TYPE_HEADER, entryType.headerValue());
        // The identity header is added only when a strong identity is given and toPurlString
        // produces a value.
        strongIdentity
            .flatMap(PackageUrl::toPurlString)
            .ifPresent(purl -> requestBuilder.header(ENTRY_IDENTITY_HEADER, purl));
        HttpRequest request = requestBuilder.content(MediaType.OCTET_STREAM, stream).build();

        StoreContentEvent storeContentEvent = new StoreContentEvent();
        storeContentEvent.begin();
        return webClient.execute(request, requestOptions(storeContentEvent))
            .aggregate()
            .whenComplete((r, throwable) -> {
                if (storeContentEvent.shouldCommit()) {
                    storeContentEvent.cacheKey = hash;
                    storeContentEvent.entryType = entryType.entryTypeName();
                    storeContentEvent.contentLength = contentLength;
                    storeContentEvent.failed = throwable != null || r.status().code() != HTTP_OK;
                    storeContentEvent.commit();
                }
            })
            .thenApply(response -> {
                edgeVersionTracker.recordEdgeVersion(response.headers());
                switch (response.status().code()) {
                    case HTTP_OK:
                        // Reports the stored size from contentLength, not from the response,
                        // together with the trust class Edge applied, if any.
                        storeObserver.stored(contentLength, trustClassTracker.trustClassOf(response.headers()));
                        return true;
                    case HTTP_FORBIDDEN:
                        throw terminalFromHeaders(response.headers(), contextPhrase, storeObserver::failed, storeObserver::logFailure);
                    case HTTP_PAYLOAD_TOO_LARGE:
                        // A 413 is reported to the observer and the future completes with false,
                        // not with an exception.
                        if (isImageEntry) {
                            storeObserver.failed("Image is too large: " + StorageSize.ofBytes(contentLength));
                        } else {
                            storeObserver.failed("Content is too large: " + StorageSize.ofBytes(contentLength));
                        }
                        break;
                    case HTTP_UNPROCESSABLE:
                        // The block header is read for every 422 but only used for content
                        // entries; for images any 422 is an unexpected code.
                        String blockedBy = response.headers().get(BLOCKED_BY_HEADER);
                        if (isImageEntry) {
                            reportUnexpectedImageCode(response, storeObserver);
                        } else if (blockedBy != null) {
                            // For example, a header of "r1,r2" produces the message text "r1, r2".
                            storeObserver.blocked(describeRuleIds(blockedBy));
                        } else if (MISSING_IDENTITY.equals(response.headers().get(REJECTED_HEADER))) {
                            storeObserver.missingIdentity();
                        } else {
                            // A 422 that has neither a block header nor the missing-identity
                            // marker falls back to the generic unexpected-code message.
                            reportUnexpectedContentCode(response, storeObserver);
                        }
                        break;
                    default:
                        if (isImageEntry) {
                            reportUnexpectedImageCode(response, storeObserver);
                        } else {
                            reportUnexpectedContentCode(response, storeObserver);
                        }
                }
                // Reached after the 413, 422 and default branches, so each of them completes the
                // future with false.
                return false;
            });
    }

    @Override
    public CompletableFuture<Optional<Coordinates>> lookup(List<String> imageKeys, RestoreSession.RestoreEntry restoreObserver) {
        // Joined without spaces, for example ["a","b"] becomes "a,b". This string goes into the
        // failure messages and the lookup event.
        String requestedImageKeys = String.join(",", imageKeys);
        Supplier<String> contextPhrase = () -> "Unauthorized access to remote cache. Could not restore image: " + requestedImageKeys;
        CompletableFuture<Optional<Coordinates>> terminal = failIfTerminal(contextPhrase, restoreObserver::logFailure);
        if (terminal != null) {
            return terminal;
        }

        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.POST)
            .path(LOOKUP_LATEST_PATH)
            .content(MediaType.JSON_UTF_8, LookupRequest.create(imageKeys.stream().map(key -> key + "-").toList()).describe())
            .build();

        LookupEvent lookupEvent = new LookupEvent();
        lookupEvent.begin();
        return webClient.execute(request, requestOptions(lookupEvent))
            .aggregate()
            .whenComplete((r, throwable) -> {
                if (lookupEvent.shouldCommit()) {
                    lookupEvent.requestNames = requestedImageKeys;
                    // r is null when the request itself failed, and then the event is only marked
                    // failed.
                    if (r != null) {
                        Optional.ofNullable(r.headers().get(MATCHED_IMAGE_KEY_HEADER)).ifPresent(matchedKey -> lookupEvent.matchedKey = matchedKey);
                        lookupEvent.responseBytes = r.content().length();
                        lookupEvent.failed = r.status().code() != HTTP_OK;
                    } else {
                        lookupEvent.failed = true;
                    }
                    lookupEvent.commit();
                }
            })
            .thenApplyAsync(response -> {
                edgeVersionTracker.recordEdgeVersion(response.headers());
                switch (response.status().code()) {
                    case HTTP_OK:
                        // try-with-resources closes the content buffer once the manifest hash has
                        // been decoded from its bytes.
                        try (HttpData content = response.content()) {
                            restoreObserver.markRestored(content.length(), trustClassTracker.trustClassOf(response.headers()));
                            String matchedKey = Optional.ofNullable(response.headers().get(MATCHED_IMAGE_KEY_HEADER)).orElse("unknown-name");
                            String manifestContentHash = ManifestCodec.decode(content.array());
                            return Optional.of(new Coordinates(matchedKey, manifestContentHash));
                        }
                    case HTTP_FORBIDDEN:
                        throw terminalFromHeaders(response.headers(), contextPhrase, restoreObserver::markFailed, restoreObserver::logFailure);
                    case HTTP_NOT_FOUND:
                        restoreObserver.markNotFound();
                        break;
                    default:
                        reportUnexpectedRestore(response, restoreObserver);
                }
                return Optional.empty();
            });
    }

    @Override
    public CompletableFuture<Boolean> download(ElementType entryType, String cacheKey, Path destinationDirectory, RestoreSession.RestoreEntry restoreObserver, String describeContent, Executor workerExecutor) {
        Supplier<String> contextPhrase = () -> "Unauthorized access to remote cache. Could not restore content: " + cacheKey;
        CompletableFuture<Boolean> terminal = failIfTerminal(contextPhrase, restoreObserver::logFailure);
        if (terminal != null) {
            return terminal;
        }
        HttpRequest request = HttpRequest.builder()
            .method(HttpMethod.GET)
            .path(CACHE_PATH_PREFIX + cacheKey)
            .header(ENTRY_TYPE_HEADER, entryType.headerValue())
            .build();

        DownloadEvent downloadEvent = new DownloadEvent();
        downloadEvent.begin();
        // The body of a split response is consumed or aborted on every path below, including the
        // final failure handler.
        SplitHttpResponse splitResponse = webClient.execute(request, requestOptions(downloadEvent)).split();
        return splitResponse.headers()
            .whenComplete((headers, throwable) -> {
                if (downloadEvent.shouldCommit()) {
                    downloadEvent.cacheKey = cacheKey;
                    // headers is null when throwable is set; the || check keeps that case from
                    // reading a status. The event is not committed here; the last stage does that.
                    downloadEvent.failed = throwable != null || headers.status().code() != HTTP_OK;
                }
            })
            .thenCompose(headers -> {
                edgeVersionTracker.recordEdgeVersion(headers);
                switch (headers.status().code()) {
                    case HTTP_OK:
                        Optional<TrustClass> appliedClassification = trustClassTracker.trustClassOf(headers);
                        // Extraction reads the body through a blocking InputStream, so it runs on
                        // the caller's worker executor rather than on the thread that delivered
                        // the headers.
                        return CompletableFuture.supplyAsync(
                            () -> extractInto(splitResponse.body(), destinationDirectory, restoreObserver, appliedClassification, downloadEvent, describeContent, consoleLogger::warn),
                            workerExecutor);
                    case HTTP_FORBIDDEN:
                        // The body is aborted before throwing so that the unread stream is
                        // released.
                        splitResponse.body().abort();
                        throw terminalFromHeaders(headers, contextPhrase, restoreObserver::markFailed, restoreObserver::logFailure);
                    case HTTP_NOT_FOUND:
                        String blockedBy = headers.get(BLOCKED_BY_HEADER);
                        if (blockedBy != null) {
                            // A block rule shows up as a 404 with the rule header. The rules are
                            // logged as a notice, but the entry is still reported to the observer
                            // as not found.
                            consoleLogger.notice("Not restoring content (key: %s, path: %s): rejected by Artifact Cache block rule %s", cacheKey, describeContent, describeRuleIds(blockedBy));
                        }
                        splitResponse.body().abort();
                        restoreObserver.markNotFound();
                        return CompletableFuture.completedFuture(false);
                    default:
                        splitResponse.body().abort();
                        reportUnexpectedRestoreHeaders(headers, restoreObserver);
                        return CompletableFuture.completedFuture(false);
                }
            })
            .whenComplete((restored, throwable) -> {
                // Any failure, including an extraction error, aborts the body, so a partly read
                // stream is not left open.
                if (throwable != null) {
                    splitResponse.body().abort();
                }
                if (downloadEvent.shouldCommit()) {
                    if (throwable != null) {
                        downloadEvent.failed = true;
                    }
                    // Commits once, here, after extraction has set transferred or a failure has
                    // set failed.
                    downloadEvent.commit();
                }
            });
    }

    /**
     * Wraps the body as an InputStream and extracts the archive into the destination directory. An
     * IOException becomes an UncheckedIOException, which fails the supplyAsync future. Success
     * reports the byte count to the observer and the event and returns true.
     */
    private static boolean extractInto(ByteStreamMessage responseBody, Path destinationDirectory, RestoreSession.RestoreEntry restoreObserver, Optional<TrustClass> appliedClassification, DownloadEvent downloadEvent, String describeContent, Consumer<String> reportSymlinkFailure) {
        ArchiveExtractor.ArchiveReader countingStream = new ArchiveExtractor.ArchiveReader(responseBody.toInputStream());
        try (countingStream) {
            ArchiveExtractor.extract(countingStream, destinationDirectory, describeContent, reportSymlinkFailure);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read after the try block has closed the reader, so it holds the reader's final count of
        // bytes read.
        long bytesRestored = countingStream.bytesRead();
        restoreObserver.markRestored(bytesRestored, appliedClassification);
        downloadEvent.transferred = bytesRestored;
        return true;
    }

    @Override
    public Path resolvePath(Path contentRoot, String manifestContentHash) {
        // Resolves under <contentRoot>/.develocity/artifact-cache/store, creating that directory
        // if needed.
        return storeDirectory(contentRoot).resolve(manifestContentHash);
    }

    @Override
    public Path resolveTempPath(Path contentRoot, String cacheKey) {
        // Resolves the key under <contentRoot>/.develocity/artifact-cache/restore, creating that
        // directory if needed.
        return restoreDirectory(contentRoot).resolve(cacheKey);
    }

    @Override
    public Path toCachePath(Path contentRoot) {
        // A fixed file name in the restore directory, so every call for the same content root
        // returns the same path.
        return restoreDirectory(contentRoot).resolve("artifact-cache-image.bin");
    }

    /** The comma-separated rule ids of a block response, validated and capped; anything unreadable becomes a placeholder. */
    static String describeRuleIds(String rawRuleIds) {
        // The limit of -1 keeps empty pieces, so "a,,b" or a trailing comma produces an empty id.
        // That id fails the pattern and turns the whole result into the placeholder.
        String[] ruleIds = rawRuleIds.split(",", -1);
        // For example, "r1,r2" becomes "r1, r2", while 21 valid ids, or any id containing a space,
        // yields "(unreadable rule id)".
        boolean echoable = ruleIds.length <= MAX_RULE_IDS && Arrays.stream(ruleIds).allMatch(id -> RULE_ID_PATTERN.matcher(id).matches());
        return echoable
            ? String.join(", ", ruleIds)
            : "(unreadable rule id)";
    }

    private static void reportUnexpectedImageCode(AggregatedHttpResponse response, StoreObserver storeObserver) {
        // The message includes the full response headers as well as the status code.
        storeObserver.failed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void reportUnexpectedContentCode(AggregatedHttpResponse response, StoreObserver storeObserver) {
        storeObserver.failed("Unexpected response code: %d, (%s)".formatted(response.status().code(), response.headers()));
    }

    private static void reportUnexpectedRestore(AggregatedHttpResponse response, RestoreSession.RestoreEntry restoreObserver) {
        // The status comes from the aggregated headers, while reportUnexpectedRestoreHeaders
        // serves the split download, which has headers only.
        ResponseHeaders headers = response.headers();
        restoreObserver.markFailed("Unexpected response code: %d, (%s)".formatted(headers.status().code(), headers));
    }

    private static void reportUnexpectedRestoreHeaders(ResponseHeaders responseHeaders, RestoreSession.RestoreEntry restoreObserver) {
        restoreObserver.markFailed("Unexpected response code: %d, (%s)".formatted(responseHeaders.status().code(), responseHeaders));
    }

    /**
     * The event is attached only when shouldCommit is true; otherwise default options apply and
     * the client-level settings stay in effect.
     */
    private static RequestOptions requestOptions(AttemptAware event) {
        if (event.shouldCommit()) {
            return RequestOptionsDecorator.applyTo(RequestOptions.builder(), event).build();
        }
        return RequestOptions.of();
    }

    /**
     * Like requestOptions, except that the response-size cap is set whether or not the event is
     * attached.
     */
    private static RequestOptions requestOptionsWithLimit(AttemptAware event, long maxResponseLength) {
        RequestOptionsBuilder builder = event.shouldCommit()
            ? RequestOptionsDecorator.applyTo(RequestOptions.builder(), event)
            : RequestOptions.builder();
        return builder.maxResponseLength(maxResponseLength).build();
    }

    private static Path storeDirectory(Path contentRoot) {
        return resolveCacheDirectory(contentRoot, "store");
    }

    private static Path restoreDirectory(Path contentRoot) {
        return resolveCacheDirectory(contentRoot, "restore");
    }

    /**
     * Builds <contentRoot>/.develocity/artifact-cache/<subdirectory>; for example "/work" with
     * "store" gives /work/.develocity/artifact-cache/store. DirectoryEnsurer creates it with
     * Files.createDirectories when needed.
     */
    private static Path resolveCacheDirectory(Path contentRoot, String subdirectory) {
        Path dir = contentRoot.resolve(".develocity/artifact-cache").resolve(subdirectory);
        return DirectoryEnsurer.ensure(dir, it -> ExceptionWrapper.call(() -> Files.createDirectories(it)));
    }

    @Override
    public void close() {
        // Closes the owned ClientFactory; any checked exception from close is rethrown unchecked.
        ArtifactCacheException.runUnchecked(factoryCloser::close);
    }

    private static ClientBundle createClientBundle(CacheEndpoint cacheEndpoint, String authToken, HttpVersionPolicy httpMode, Duration edgeResponseTimeout, boolean allowUntrustedServer) {
        // Retries HEAD, GET, PUT and POST on 5xx, on an unknown status, on timeouts, and on
        // requests the server did not process, with the rule's default backoff.
        RetryRule retryRule = RetryRule.builder(HttpMethod.HEAD, HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST)
            .onServerErrorStatus()
            .onStatus(HttpStatus.UNKNOWN)
            .onTimeoutException()
            .onUnprocessed()
            .thenBackoff();
        // In Armeria the decorator added last is outermost, so retries wrap logging and the
        // options decorator, and each attempt passes through both.
        WebClientBuilder webClientBuilder = WebClient.builder(cacheEndpoint.uri)
            .addHeader("Authorization", "Bearer " + authToken)
            .decorator(RequestOptionsDecorator.clientDecorator())
            .decorator(LoggingClient.newDecorator())
            .decorator(RetryingClient
                .builder(retryRule)
                .maxTotalAttempts(3)
                .responseTimeoutMillisForEachAttempt(0L)
                .newDecorator()
            )
            .maxResponseLength(0L)
            .responseTimeout(edgeResponseTimeout);
        // User-Agent is added only when the bundled CLI version is known.
        EdgeCacheClient.CLI_VERSION.ifPresent(v -> {
            webClientBuilder.addHeader("User-Agent", "develocity-artifact-cache/" + v);
        });
        ClientFactory clientFactory = createClientFactory(httpMode, allowUntrustedServer);
        webClientBuilder.factory(clientFactory);
        WebClient webClient = webClientBuilder.build();
        // The factory is returned as the closer, so this client owns it, and close() releases its
        // connections.
        return new ClientBundle(webClient, clientFactory);
    }

    /**
     * Picks the HTTP protocol behaviour from the policy, then sets the HTTP/2 window sizes.
     * Certificate verification is turned off only when allowUntrustedServer is set.
     */
    static ClientFactory createClientFactory(HttpVersionPolicy httpMode, boolean allowUntrustedServer) {
        ClientFactoryBuilder builder = switch (httpMode) {
            // Armeria's default protocol negotiation.
            case HTTP1_COMPATIBILITY ->
                ClientFactory.builder();
            // Prefers HTTP/1 and does not try cleartext HTTP/2 without ALPN.
            case HTTP1_PREFERRED ->
                ClientFactory.builder().preferHttp1(true).useHttp2WithoutAlpn(false);
            // Cleartext HTTP/2 by prior knowledge: it sends the HTTP/2 connection preface straight
            // away instead of negotiating an upgrade.
            case HTTP2_PRIOR_KNOWLEDGE ->
                ClientFactory.builder().useHttp2WithoutAlpn(true).useHttp2Preface(true).preferHttp1(false);
        };

        // Applied in all three modes, including the HTTP/1 ones.
        configureHttp2Windows(builder);
        if (allowUntrustedServer) {
            // tlsNoVerify makes the factory accept any server certificate.
            builder.tlsNoVerify();
        }
        return builder.build();
    }

    /** Sets the HTTP/2 window sizes unless the matching Armeria system properties are set. */
    private static void configureHttp2Windows(ClientFactoryBuilder builder) {
        // The properties are read each time a factory is built, so setting one later still takes
        // effect on new clients.
        if (System.getProperty(CONNECTION_WINDOW_PROPERTY) == null) {
            builder.http2InitialConnectionWindowSize(HTTP2_WINDOW_SIZE);
        }
        if (System.getProperty(STREAM_WINDOW_PROPERTY) == null) {
            builder.http2InitialStreamWindowSize(HTTP2_WINDOW_SIZE);
        }
    }

    /**
     * forbidden separates 403 failures from Edge-version failures. recognizedReason marks a
     * CLI-version rejection, whose own message is shown on every later fast failure.
     */
    private record TerminalState(TerminalArtifactCacheException exception, boolean forbidden, boolean recognizedReason) {
    }

}
