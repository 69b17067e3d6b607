package com.torronix.develocity.artifactcache.obfuscated.handshake;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;
import com.torronix.develocity.artifactcache.obfuscated.versioning.Versioned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An API version, {@code major.minor}, as exchanged in the check-in handshake.
 */
public final class ClientVersion implements Versioned {

    private static final Pattern FORMAT = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})");

    private final int major;
    private final int minor;

    private ClientVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /** Throws IllegalStateException for null or malformed text. */
    public static ClientVersion parse(@Nullable String text) {
        Matcher matcher = text == null ? null : FORMAT.matcher(text);
        if (matcher == null || !matcher.matches()) {
            throw new IllegalStateException("Not an API version (major.minor): " + text);
        }
        return new ClientVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
    }

    public boolean isBelow(ClientVersion other) {
        return major != other.major ? major < other.major : minor < other.minor;
    }

    /** The version itself, as the parse result. */
    public ClientVersion version() {
        return this;
    }

    /** The form sent in the client identity header. */
    public String toHeaderValue() {
        return asString();
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String asString() {
        return major + "." + minor;
    }

    @Override
    public String toString() {
        return asString();
    }
}
