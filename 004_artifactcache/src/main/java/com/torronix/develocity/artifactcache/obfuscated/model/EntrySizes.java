/*
 * Record holding a map from string keys to Long values, which describe() renders as JSON.
 */
package com.torronix.develocity.artifactcache.obfuscated.model;

import com.torronix.develocity.artifactcache.obfuscated.support.Describable;
import com.torronix.obfuscation.KeepRecord;

import java.util.Map;

@KeepRecord
public record EntrySizes(Map<String, Long> entrySizes) implements Describable {

}
