package com.torronix.develocity.testdistribution.worker.obfuscated.os;

import com.torronix.nullability.Nullable;

import java.util.Locale;

/**
 * <p>
 * The operating systems that can be detected from the {@code os.name} system property.
 * </p>
 */
public enum OperatingSystem {

    /**
     * The Windows operating system family.
     */
    WINDOWS("windows"),
    /**
     * Linux Operating Systems.
     */
    LINUX("linux"),
    /**
     * macOS operating system (formerly known as OS X).
     */
    MAC_OS("macos");

    private final String shortName;

    OperatingSystem(String shortName) {
        this.shortName = shortName;
    }

    /**
     * Returns null for any os.name matching none of the checks below, so callers must handle null.
     */
    @Nullable
    public static OperatingSystem current() {
        // Locale.ROOT keeps the match independent of the default locale; under a Turkish locale
        // "WINDOWS" would otherwise not lower-case to "windows".
        String family = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (family.contains("windows")) {
            return WINDOWS;
        } else if (family.contains("mac os x") || family.contains("darwin") || family.contains("osx")) {
            return MAC_OS;
        } else if (family.contains("linux")) {
            return LINUX;
        }
        return null;
    }
}
