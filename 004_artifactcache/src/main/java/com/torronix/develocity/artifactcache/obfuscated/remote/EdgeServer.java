package com.torronix.develocity.artifactcache.obfuscated.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.torronix.obfuscation.KeepRecord;

import java.net.URI;

/**
 * An Edge node as a server names it: its base URL, a stable name and a name for people.
 */
@KeepRecord
@JsonIgnoreProperties(ignoreUnknown = true)
public record EdgeServer(URI url, String name, String displayName) {
}
