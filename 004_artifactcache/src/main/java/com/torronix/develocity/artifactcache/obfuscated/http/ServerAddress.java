package com.torronix.develocity.artifactcache.obfuscated.http;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The base address of a server or Edge node: an absolute http or https URI with a host.
 */
public final class ServerAddress {

    private final URI uri;

    private ServerAddress(URI uri) {
        this.uri = uri;
    }

    /** Throws IllegalArgumentException for anything but an absolute http or https URL with a host. */
    public static ServerAddress parse(String url) {
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a URL: " + url, e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Not an http or https server URL: " + url);
        }
        return new ServerAddress(uri);
    }

    public URI uri() {
        return uri;
    }

    public String getHost() {
        return uri.getHost();
    }

    /**
     * A public server is one reached over the public internet: its host resolves only to global
     * addresses, none of them loopback, link-local, site-local or unique-local (fc00::/7). A host
     * that does not resolve is not taken as public; connecting to it fails later.
     */
    public boolean isPublic() {
        try {
            return Arrays.stream(InetAddress.getAllByName(getHost())).allMatch(ServerAddress::isGlobal);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static boolean isGlobal(InetAddress address) {
        boolean uniqueLocal = address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc;
        return !(address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
            || address.isSiteLocalAddress() || uniqueLocal);
    }

    /** The endpoint below this address's path; empty segments are skipped. */
    public CacheEndpoint resolve(String... segments) {
        return new CacheEndpoint(uri).withPath(segments);
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
