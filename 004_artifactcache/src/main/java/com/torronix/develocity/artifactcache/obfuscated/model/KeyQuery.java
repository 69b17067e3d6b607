/*
 * Wraps a list of string keys that describe() renders as JSON; of() stores the given list as is,
 * without copying it.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.support.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.List;

@KeepRecord
public record KeyQuery(List<String> keys) implements Describable {

    public static KeyQuery of(List<String> keys) {
        return new KeyQuery(keys);
    }

}
