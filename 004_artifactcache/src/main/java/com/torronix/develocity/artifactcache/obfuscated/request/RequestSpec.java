/*
 * Built only through create, which lets a caller fill a mutable builder and then freezes the
 * result into the record.
 */
package com.torronix.develocity.artifactcache.obfuscated.request;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Headers, attempt count and settings of one request.
 */
public record RequestSpec(Settings settings, Map<String, String> headers, int maxAttempts) {

    /** Settings shared by every request to a server. */
    public record Settings(Duration timeout, boolean allowUntrustedServer) {
    }

    public static RequestSpec create(Settings settings, Consumer<Builder> configure) {
        Builder builder = new Builder();
        configure.accept(builder);
        // Map.copyOf makes the headers unmodifiable and throws NullPointerException for a null
        // name or value. Changes to the builder after this point do not reach the spec.
        return new RequestSpec(settings, Map.copyOf(builder.headers), builder.maxAttempts);
    }

    public static final class Builder {

        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Defaults to a single try, and is stored as given.
         */
        private int maxAttempts = 1;

        public Builder header(String name, String value) {
            // Setting the same name again replaces the earlier value.
            headers.put(name, value);
            return this;
        }

        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }
    }
}
