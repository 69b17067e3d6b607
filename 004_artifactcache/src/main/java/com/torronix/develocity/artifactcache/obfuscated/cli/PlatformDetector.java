package com.torronix.develocity.artifactcache.obfuscated.cli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Resolves the host platform identifier, honouring {@code PLAYWRIGHT_HOST_PLATFORM_OVERRIDE}.
 *
 * <ul>
 *   <li>Windows: {@code <os>-<arch>}.</li>
 *   <li>macOS: {@code <os>-<arch>-<os.version major, or major.minor for 10.x>}.</li>
 *   <li>Otherwise: {@code <os>-<arch>-<distribution id>[-<version id>]} from {@code /etc/os-release}.</li>
 * </ul>
 */
public final class PlatformDetector {

    // Environment variable whose non-empty value is returned as the platform as is.
    private static final String PLATFORM_OVERRIDE_ENV = "PLAYWRIGHT_HOST_PLATFORM_OVERRIDE";

    private static final Path OS_RELEASE_FILE = Path.of("/etc/os-release");

    private static final String UNKNOWN = "unknown";

    private PlatformDetector() {}

    /**
     * Detects the host platform identifier using the real environment-provided properties and overrides
     * and {@code /etc/os-release}.
     */
    public static String detectPlatform(Properties systemProperties, Map<String, String> env) {
        return detectPlatformFrom(systemProperties, env, OS_RELEASE_FILE);
    }

    /** Variant that reads the linux distro identity from {@code osRelease}. */
    static String detectPlatformFrom(
            Properties systemProperties,
            Map<String, String> env,
            Path osRelease) {
        // Any non-empty override is returned without further checks.
        String override = env.get(PLATFORM_OVERRIDE_ENV);
        if (override != null && !override.isEmpty()) {
            return override;
        }
        // Every host that is neither Windows nor macOS takes the os-release branch, including
        // hosts that are not Linux.
        HostPlatform host = HostPlatform.fromProperties(systemProperties);
        String arch = host.normalizeArch();
        // Example results are "windows-x64", "osx-arm64-14" and "linux-x64-ubuntu-22.04". A
        // missing os-release file gives "linux-x64-unknown".
        if (host.isWindows()) {
            return host.osName() + "-" + arch;
        }
        if (host.isMacOs()) {
            return host.osName() + "-" + arch + "-" + readOsVersion(systemProperties);
        }
        return host.osName() + "-" + arch + "-" + readLinuxDistro(osRelease);
    }

    /**
     * Reads the {@code os.version} system property, substituting {@code unknown} when it is
     * absent or blank, and returning its first dotted component (the first two for 10.x).
     */
    private static String readOsVersion(Properties systemProperties) {
        // This is read here directly, with the same fallback to the JVM value when the property is
        // blank. "14.2.1" gives "14", "10.15.7" gives "10.15", "10" gives "10", and an absent
        // value gives "unknown".
        String osVersion = systemProperties.getProperty("os.version");
        if (osVersion == null || osVersion.isBlank()) {
            osVersion = System.getProperty("os.version");
        }
        if (osVersion == null || osVersion.isBlank()) {
            osVersion = UNKNOWN;
        }
        String[] parts = osVersion.trim().split("\\.");
        // 10.x keeps its minor version, later releases use the major version only.
        if ("10".equals(parts[0]) && parts.length > 1) {
            return parts[0] + "." + parts[1];
        }
        return parts[0];
    }

    /**
     * Reads Linux distribution identity from {@code os-release}; for a repeated key
     * the last occurrence wins.
     */
    private static String readLinuxDistro(Path osRelease) {
        // Any read failure, such as a missing or undecodable file, makes the whole result
        // "unknown", even if an ID line was already read.
        String id = null;
        String versionId = null;
        try {
            for (String line : Files.readAllLines(osRelease, StandardCharsets.UTF_8)) {
                int equalsSign = line.indexOf('=');
                // lines without a key/value separator are skipped
                if (equalsSign == -1) {
                    continue;
                }
                // Keys are lowercased but not trimmed, so "ID=ubuntu" matches while " ID=ubuntu"
                // does not. A "#" comment line never matches either key.
                String key = line.substring(0, equalsSign).toLowerCase(Locale.ROOT);
                String value = stripQuotes(line.substring(equalsSign + 1).trim());
                if ("id".equals(key)) {
                    id = value;
                } else if ("version_id".equals(key)) {
                    versionId = value;
                }
            }
        } catch (IOException | RuntimeException e) {
            return UNKNOWN;
        }
        if (id == null || id.isEmpty()) {
            return UNKNOWN;
        }
        if (versionId == null || versionId.isEmpty()) {
            return id;
        }
        return id + "-" + versionId;
    }

    /**
     * Only a matched pair of double quotes is removed, so "\"22.04\"" becomes "22.04". Single
     * quotes and a lone double quote are kept.
     */
    private static String stripQuotes(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
