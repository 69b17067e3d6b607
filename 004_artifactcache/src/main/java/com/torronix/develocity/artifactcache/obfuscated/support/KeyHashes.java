package com.torronix.develocity.artifactcache.obfuscated.support;

/**
 * The file names under which a local cache directory keeps its entries. Content keys are hex
 * hashes and image keys are "name-hash", so both are safe file names as they are; manifests end
 * in ".json" so that a lookup can find them by image name.
 */
final class KeyHashes {

    static String entryFileName(String cacheKey) {
        return cacheKey + ".tgz";
    }

    static String manifestFileName(String cacheKey) {
        return cacheKey + ".json";
    }

    private KeyHashes() {}
}
