/*
 * Lets any implementing type describe itself as its JSON serialization through JsonMapper.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

public interface Describable {

    default String describe() {
        return JsonMapper.toJson(this);
    }

}
