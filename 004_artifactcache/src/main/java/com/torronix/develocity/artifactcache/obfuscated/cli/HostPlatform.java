package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Locale;
import java.util.Properties;

/**
 * Identity of the host machine as reported to the CLI entrypoint.
 */
record HostPlatform(String osName, String osArch) {

    private static final String WINDOWS = "windows";
    private static final String MACOS = "osx";
    private static final String UNKNOWN = "unknown";

    /**
     * Builds a {@link HostPlatform} from the launcher's system properties via
     * {@link #detectOsName(Properties)} / {@link #detectArch(Properties)}.
     * <p>
     * A launcher value that is absent or blank is replaced by the JVM's own
     * {@link System#getProperty(String) System.getProperty}.
     *
     * @param systemProperties those passed in by the launch entrypoint
     * @return the detected host platform
     */
    static HostPlatform fromProperties(Properties systemProperties) {
        return new HostPlatform(detectOsName(systemProperties), detectArch(systemProperties));
    }

    boolean isWindows() {
        return WINDOWS.equals(osName());
    }

    boolean isMacOs() {
        return MACOS.equals(osName());
    }

    /**
     * Aliases are collapsed so that "amd64" and "x86_64" both become "x64". Any other value passes
     * through in the lowercase form detectArch gives it.
     */
    String normalizeArch() {
        return switch (osArch()) {
            case "amd64", "x86_64" -> "x64";
            case "arm64", "aarch64" -> "arm64";
            default -> osArch();
        };
    }

    /**
     * Returns false when either part is "unknown", including a host that literally reports that
     * value.
     */
    boolean isKnown() {
        return !UNKNOWN.equals(osName()) && !UNKNOWN.equals(normalizeArch());
    }

    /**
     * Windows is matched first. "Windows 11" becomes "windows", "Mac OS X" becomes "osx" and
     * "Linux" becomes "linux". Any other name is kept in lowercase, so "FreeBSD" becomes
     * "freebsd".
     */
    private static String detectOsName(Properties properties) {
        String osName = readProperty(properties, "os.name");
        if (osName == null) {
            return UNKNOWN;
        } else {
            String lower = osName.toLowerCase(Locale.ROOT);
            if (lower.contains("windows")) {
                return WINDOWS;
            } else if (!lower.contains("mac os x") && !lower.contains("darwin") && !lower.contains("osx")) {
                return lower.contains("linux") ? "linux" : lower;
            } else {
                return MACOS;
            }
        }
    }

    private static String detectArch(Properties properties) {
        String osArch = readProperty(properties, "os.arch");
        return osArch == null ? UNKNOWN : osArch.toLowerCase(Locale.ROOT);
    }

    /**
     * Reads an {@code os.} system property from the supplied launcher {@link Properties},
     * falling back to the JVM's own {@link System#getProperty(String)} when that launcher
     * value is absent or blank.
     */
    private static @Nullable String readProperty(Properties properties, String key) {
        // Null is returned only when both sources lack the key. A blank JVM value is returned
        // unchanged.
        String fromLauncher = properties.getProperty(key);
        if (fromLauncher == null || fromLauncher.isBlank()) {
            fromLauncher = System.getProperty(key);
        }
        return fromLauncher;
    }

}
