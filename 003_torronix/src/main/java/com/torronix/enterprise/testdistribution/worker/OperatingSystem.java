/*
 * Maps a JVM `os.name` string to one of three platform constants, each carrying the path separator
 * used on that platform. Matching is a case-insensitive substring search, tried in the order
 * Windows, macOS, Linux, and a name matching none of them yields null.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.nullability.Nullable;

import java.util.Locale;

enum OperatingSystem {
    WINDOWS(PathSeparator.BACKSLASH),
    LINUX(PathSeparator.FORWARD_SLASH),
    MAC_OS(PathSeparator.FORWARD_SLASH);

    private final PathSeparator separator;

    OperatingSystem(PathSeparator fileSeparator) {
        this.separator = fileSeparator;
    }

    @Nullable
    static OperatingSystem detectCurrent() {
        return fromOsName(System.getProperty("os.name"));
    }

    @Nullable
    static OperatingSystem fromOsName(String osName) {
        // `Locale.ROOT` keeps the lowercasing independent of the default locale, so the substring
        // checks behave the same on every machine.
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.contains("windows")) {
            return WINDOWS;
        } else if (name.contains("mac os x") || name.contains("darwin") || name.contains("osx")) {
            return MAC_OS;
        } else if (name.contains("linux")) {
            return LINUX;
        } else {
            return null;
        }
    }

    PathSeparator getSeparator() {
        return separator;
    }
}
