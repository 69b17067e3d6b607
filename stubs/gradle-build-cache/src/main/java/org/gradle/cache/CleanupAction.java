// Stand-in written for this project (no registry serves this library): removes what a cache no longer needs.
package org.gradle.cache;

import java.io.IOException;

public interface CleanupAction {
    CleanupAction NO_OP = cache -> {
    };

    void clean(PersistentCache cache) throws IOException;
}
