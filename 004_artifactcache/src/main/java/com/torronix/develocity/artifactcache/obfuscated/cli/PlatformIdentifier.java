package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.util.Properties;

/**
 * Resolves the platform key that separates one platform's Cypress bundles from another's.
 * The key is built from {@code os.name} and {@code os.arch}.
 */
public final class PlatformIdentifier {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PlatformIdentifier() {
    }

    public static String platformKey(Properties systemProperties, ConsoleLogger consoleLogger) {
        return platformKeyWithWarning(HostPlatform.fromProperties(systemProperties), consoleLogger);
    }

    /**
     * The key is "<osName>-<normalized arch>", e.g. "linux-x64" or "osx-arm64". An unknown OS or
     * arch still produces a key, such as "unknown-x64", and the call only logs a warning.
     */
    static String platformKeyWithWarning(HostPlatform operatingSystem, ConsoleLogger consoleLogger) {
        String platform = operatingSystem.osName() + "-" + operatingSystem.normalizeArch();

        if (!operatingSystem.isKnown()) {
            consoleLogger.warn(
                "This host reports no usable 'os.name' or 'os.arch', so '%s' is all that separates its Cypress bundles from another platform's; content restored here may have been stored on a platform it does not run on", platform
            );
        }

        return platform;
    }
}
