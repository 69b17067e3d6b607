/*
 * Describes one configured proxy and decides which URLs go through it. The decision depends on the
 * protocol, the NonProxyHosts exclusions parsed from a pipe-separated list, and an application
 * scope. That scope says whether the proxy serves the build cache, the server, or both. Equality
 * covers every field, including credentials and exclusions.
 */
package com.torronix.scan.agent.http;

import com.torronix.enterprise.common.util.Strings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public final class Proxy {
    public final String protocol;
    public final String host;
    public final int port;
    public final String username;
    public final String password;
    public final NonProxyHosts nonProxyHosts;
    public final ProxyScope.Application application;

    public Proxy(String protocol, String host, int port, String username, String password, String nonProxyHosts) {
        // Without an explicit scope a proxy gets the broad DEVELOCITY scope, so both
        // coversBuildCache and coversServer return true.
        this(protocol, host, port, username, password, nonProxyHosts, ProxyScope.Application.DEVELOCITY);
    }

    public Proxy(String protocol, String host, int port, String username, String password, String nonProxyHosts, ProxyScope.Application application) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.nonProxyHosts = NonProxyHosts.parse(nonProxyHosts);
        this.application = application;
    }

    public boolean isSocks() {
        return ProxyProtocol.SOCKS.protocolName().equals(protocol);
    }

    public boolean matchesUrl(URL url) {
        return matches(url.getProtocol(), url.getHost());
    }

    /**
     * A SOCKS proxy matches every protocol and host, even excluded ones, because the ||
     * short-circuits before the exclusion check. Otherwise the protocol must match
     * case-insensitively and the host must not be excluded; for example, "HTTPS" matches a proxy
     * whose protocol is "https".
     */
    public boolean matches(String protocol, String host) {
        return isSocks() || this.protocol.equalsIgnoreCase(protocol) && nonProxyHosts != null && nonProxyHosts.allows(host);
    }

    /**
     * True for the DEVELOCITY and DEVELOCITY_BUILDCACHE scopes and false for every other scope.
     */
    public boolean coversBuildCache() {
        return application == ProxyScope.Application.DEVELOCITY || application == ProxyScope.Application.DEVELOCITY_BUILDCACHE;
    }

    public boolean coversServer() {
        return application == ProxyScope.Application.DEVELOCITY || application == ProxyScope.Application.DEVELOCITY_SERVER;
    }

    public static final class NonProxyHosts {
        private final List<Pattern> patterns;
        private final String source;

        private NonProxyHosts(List<Pattern> patterns, String source) {
            this.patterns = patterns;
            this.source = source;
        }

        /**
         * A null or empty string gives no patterns, so allows returns true for every host. The raw
         * string is kept as the source for toString.
         */
        public static NonProxyHosts parse(String nonProxyHostsString) {
            if (Strings.isNullOrEmpty(nonProxyHostsString)) {
                return new NonProxyHosts(Collections.emptyList(), nonProxyHostsString);
            }
            List<Pattern> patterns = new ArrayList<>();
            // Entries are split on '|' and are not trimmed, so "a.com| b.com" gives a pattern with
            // a leading space.
            for (String host : nonProxyHostsString.split("\\|")) {
                patterns.add(toPattern(host));
            }
            return new NonProxyHosts(patterns, nonProxyHostsString);
        }

        /**
         * A leading '*' becomes a suffix match: "*.example.com" matches "api.example.com". A
         * trailing '*' becomes a prefix match. The rest of the entry is quoted literally, so dots
         * stay dots. Only one star is handled: in "*foo*" the leading branch wins and the trailing
         * '*' stays a literal character.
         */
        private static Pattern toPattern(String nonProxyHost) {
            if (nonProxyHost.startsWith("*")) {
                return Pattern.compile(".*" + Pattern.quote(nonProxyHost.substring(1)));
            } else if (nonProxyHost.endsWith("*")) {
                return Pattern.compile(Pattern.quote(nonProxyHost.substring(0, nonProxyHost.length() - 1)) + ".*");
            } else {
                return Pattern.compile(Pattern.quote(nonProxyHost));
            }
        }

        /**
         * Uses matches(), so a pattern must cover the whole host, and the match is case-sensitive;
         * any matching pattern excludes the host.
         */
        public boolean allows(String host) {
            for (Pattern pattern : patterns) {
                if (pattern.matcher(host).matches()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NonProxyHosts that = (NonProxyHosts) o;
            return this.patterns.equals(that.patterns);
        }

        @Override
        public int hashCode() {
            return patterns.hashCode();
        }

        public String getSource() {
            return source;
        }

        @Override
        public String toString() {
            // Returns the string the exclusions were parsed from, which is null if a null string
            // was passed to parse.
            return getSource();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Proxy other = (Proxy) o;
        return this.port == other.port
            && Objects.equals(this.protocol, other.protocol)
            && Objects.equals(this.host, other.host)
            && Objects.equals(this.username, other.username)
            && Objects.equals(this.password, other.password)
            && Objects.equals(this.application, other.application)
            && Objects.equals(this.nonProxyHosts, other.nonProxyHosts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(protocol, host, port, username, password, nonProxyHosts, application);
    }
}
