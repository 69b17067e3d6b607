// Stand-in written for this project (no registry serves this library): when a cache's cleanup is due.
package org.gradle.cache;

import java.time.Instant;

public interface CleanupFrequency {
    /** lastCleanupTime is null when the cache was never cleaned up. */
    boolean requiresCleanup(Instant lastCleanupTime);
}
