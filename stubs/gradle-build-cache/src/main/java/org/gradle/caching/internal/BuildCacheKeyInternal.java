// Stand-in written for this project (no registry serves this library): a cache key that also gives its hash value.
package org.gradle.caching.internal;

import org.gradle.caching.BuildCacheKey;
import org.gradle.internal.hash.HashCode;

public interface BuildCacheKeyInternal extends BuildCacheKey {
    HashCode getHashCodeInternal();
}
