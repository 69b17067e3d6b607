/*
 * Builds the immutable settings an HTTP client uses: retries, read and connect timeouts, retry
 * listener, proxies, default headers, the HTTPS trust flag and an optional mTLS context. Callers
 * go through create, which runs a caller-supplied customiser on a fresh Builder and then applies
 * the connection spec. Both timeouts pass through a system-property lookup, so a property that is
 * set replaces the coded value. Header and proxy lists only grow in the builder, and build hands
 * them over as they stand.
 */
package com.torronix.scan.agent.http;

import com.torronix.enterprise.common.http.Header;
import com.torronix.scan.agent.common.transport.Connection;
import com.torronix.scan.agent.common.transport.UserHeaders;
import com.torronix.scan.agent.mtls.MtlsSslContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public final class HttpClientConfig {

    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(3);
    private static final Duration DEFAULT_READ_TIMEOUT = Duration.ofSeconds(5);

    public static Builder builder() {
        return new Builder();
    }

    public final int retries;
    public final Duration readTimeout;
    public final Duration connectTimeout;
    public final RetryListener retryListener;
    public final List<Proxy> proxies;
    public final boolean httpsRequiresTrust;
    public final List<Header> headers;
    public final Optional<MtlsSslContext> mtlsConfiguration;

    private HttpClientConfig(
        Duration readTimeout,
        Duration connectTimeout,
        int retries,
        RetryListener retryListener,
        boolean httpsRequiresTrust,
        List<Proxy> proxies,
        List<Header> headers,
        Optional<MtlsSslContext> mtlsConfiguration) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.retries = retries;
        this.retryListener = retryListener;
        this.httpsRequiresTrust = httpsRequiresTrust;
        this.proxies = proxies;
        this.headers = headers;
        this.mtlsConfiguration = mtlsConfiguration;
    }

    /**
     * The spec is applied after the customiser, so its retries, read timeout, retry listener and
     * trust flag replace any the customiser set. For example, retries(5) in the customiser
     * followed by a spec with retries 1 gives 1.
     */
    public static HttpClientConfig create(
            Connection.Spec connectionSpec,
            Consumer<? super Builder> builder) {
        Builder b = builder();
        builder.accept(b);
        b.connectionSpec(connectionSpec);
        return b.build();
    }

    /**
     * Uses an empty customiser, so only the builder defaults and the connection spec shape the
     * result.
     */
    public static HttpClientConfig createWithDefaults(Connection.Spec connectionSpec) {
        return create(connectionSpec, builder -> {});
    }

    public static final class Builder {

        /**
         * Defaults: two retries, a 5 s read timeout and a 3 s connect timeout (each subject to its
         * system property), a no-op listener, no proxies, HTTPS trust required and no mTLS.
         */
        private int retries = 2;
        private Duration readTimeout = resolveReadTimeout(DEFAULT_READ_TIMEOUT);
        /**
         * Resolved once when the builder is created and never settable, so the connect-timeout
         * property is the only way to change it.
         */
        private final Duration connectTimeout = resolveConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        private RetryListener retryListener = RetryListener.NO_OP;
        private final List<Proxy> proxies = new ArrayList<>();
        private boolean httpsRequiresTrust = true;
        private final List<Header> headers = new LinkedList<>();
        private Optional<MtlsSslContext> mtlsConfiguration = Optional.empty();

        public Builder header(String key, String value) {
            headers.add(new Header(key, value));
            return this;
        }

        private Builder addHeaders(UserHeaders userSpecifiedHeaders) {
            headers.addAll(userSpecifiedHeaders.headers());
            return this;
        }

        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder readTimeout(Duration readTimeout) {
            // The property lookup runs here too, so when the property is set it beats any value
            // passed in.
            this.readTimeout = resolveReadTimeout(readTimeout);
            return this;
        }

        public Builder retryListener(RetryListener retryListener) {
            this.retryListener = retryListener;
            return this;
        }

        Builder httpsRequiresTrust(boolean httpsRequiresTrust) {
            this.httpsRequiresTrust = httpsRequiresTrust;
            return this;
        }

        private Builder connectionSpec(Connection.Spec spec) {
            return retries(spec.retries)
                .readTimeout(spec.readTimeout)
                .retryListener(spec.retryListener)
                .httpsRequiresTrust(spec.httpsRequiresTrust);
        }

        public Builder proxy(Proxy proxy) {
            proxies.add(proxy);
            return this;
        }

        /**
         * Appends to any proxies already added and does not replace them; an empty list changes
         * nothing.
         */
        public Builder proxies(List<Proxy> proxies) {
            proxies.forEach(this::proxy);
            return this;
        }

        public Builder mtlsConfiguration(Optional<MtlsSslContext> newConfig) {
            mtlsConfiguration = newConfig;
            return this;
        }

        public HttpClientConfig build() {
            // Headers are wrapped with Collections.unmodifiableList, so the config's headers
            // cannot be changed through it. The proxies list is passed as the builder holds it.
            return new HttpClientConfig(readTimeout, connectTimeout, retries, retryListener, httpsRequiresTrust, proxies, Collections.unmodifiableList(headers), mtlsConfiguration);
        }
    }

    /**
     * Takes the read-timeout system property as milliseconds, falling back to the requested
     * duration in milliseconds. For example, a 5 s request with the property set to "8000" gives
     * 8000 ms. A value that is not a long makes Long.parseLong throw NumberFormatException.
     */
    private static Duration resolveReadTimeout(Duration requestedReadTimeout) {
        return Duration.ofMillis(Long.parseLong(System.getProperty("com.torronix.develocity.http.timeout.readMillis", Long.toString(requestedReadTimeout.toMillis()))));
    }

    /**
     * Works the same way as resolveReadTimeout, using the connect-timeout property.
     */
    private static Duration resolveConnectTimeout(Duration requestedConnectTimeout) {
        return Duration.ofMillis(Long.parseLong(System.getProperty("com.torronix.develocity.http.timeout.connectMillis", Long.toString(requestedConnectTimeout.toMillis()))));
    }
}
