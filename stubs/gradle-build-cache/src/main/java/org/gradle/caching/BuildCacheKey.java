// Stand-in written for this project (no registry serves this library): the key of a build cache entry.
package org.gradle.caching;

public interface BuildCacheKey {
    /** The key as a hex string; it names the entry in every cache. */
    String getHashCode();
}
