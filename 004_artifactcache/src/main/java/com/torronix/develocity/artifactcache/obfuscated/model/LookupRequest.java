/*
 * Wraps a list of string prefixes. create stores an unmodifiable copy made by List.copyOf, which
 * throws on a null list or a null element, while the plain constructor stores the list as given.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.support.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record LookupRequest(List<String> prefixes) implements Describable {
    public static LookupRequest create(List<String> prefixes) {
        List<String> immutablePrefixes = List.copyOf(prefixes);
        return new LookupRequest(immutablePrefixes);
    }
}
