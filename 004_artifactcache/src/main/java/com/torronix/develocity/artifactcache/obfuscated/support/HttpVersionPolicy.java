/*
 * Three named HTTP version policies; the constants carry no fields or behaviour.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

public enum HttpVersionPolicy {
    HTTP2_PRIOR_KNOWLEDGE,
    HTTP1_COMPATIBILITY,
    HTTP1_PREFERRED
}
