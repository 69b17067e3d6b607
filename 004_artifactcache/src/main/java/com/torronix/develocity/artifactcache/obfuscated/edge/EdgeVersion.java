package com.torronix.develocity.artifactcache.obfuscated.edge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of an Edge node, as sent in its {@code X-Edge} response header: {@code major.minor[.micro]},
 * optionally followed by a {@code -} or {@code +} suffix. Text in any other form parses to the
 * unknown version.
 */
public final class EdgeVersion {

    private static final Pattern FORMAT = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})(?:\\.(\\d{1,9}))?(?:[-+].*)?");
    private static final EdgeVersion UNKNOWN = new EdgeVersion(-1, -1, -1);

    private final int major;
    private final int minor;
    private final int micro;

    private EdgeVersion(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    public static EdgeVersion parse(String text) {
        Matcher matcher = FORMAT.matcher(text.trim());
        if (!matcher.matches()) {
            return UNKNOWN;
        }
        String micro = matcher.group(3);
        return new EdgeVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), micro == null ? 0 : Integer.parseInt(micro));
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    /** Compares major, then minor, then micro; the unknown version is below every known one. */
    public boolean isAtLeast(EdgeVersion other) {
        if (major != other.major) {
            return major > other.major;
        }
        return minor != other.minor ? minor > other.minor : micro >= other.micro;
    }

    @Override
    public String toString() {
        return isUnknown() ? "unknown" : major + "." + minor + "." + micro;
    }
}
