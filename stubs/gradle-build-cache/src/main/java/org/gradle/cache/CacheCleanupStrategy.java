// Stand-in written for this project (no registry serves this library): what a cache's cleanup does, and how often.
package org.gradle.cache;

public interface CacheCleanupStrategy {
    CleanupAction getCleanupAction();

    CleanupFrequency getCleanupFrequency();
}
