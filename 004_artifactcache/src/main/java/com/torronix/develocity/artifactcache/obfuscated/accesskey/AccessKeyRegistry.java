package com.torronix.develocity.artifactcache.obfuscated.accesskey;

import com.torronix.develocity.artifactcache.obfuscated.annotations.Nullable;

import java.util.Locale;
import java.util.Optional;

/**
 * Finds the access key for a host in the configured keys, written {@code host=key}, several
 * separated by {@code ;}, with hosts sharing a key listed as {@code host1,host2=key}.
 */
public class AccessKeyRegistry {

    /** The environment variable that holds the configured keys. */
    public static final String ACCESS_KEY_VARIABLE = "DEVELOCITY_ACCESS_KEY";

    public Optional<String> find(String host, @Nullable String accessKeys) {
        if (accessKeys == null || accessKeys.isBlank()) {
            return Optional.empty();
        }
        for (String entry : accessKeys.split(";")) {
            String[] parts = entry.split("=", 2);
            if (parts.length == 2 && !parts[1].isBlank()) {
                for (String candidate : parts[0].split(",")) {
                    if (candidate.trim().toLowerCase(Locale.ROOT).equals(host.toLowerCase(Locale.ROOT))) {
                        return Optional.of(parts[1].trim());
                    }
                }
            }
        }
        return Optional.empty();
    }
}
