// Stand-in written for this project (no registry serves this library): writes an entry that a cache service stores.
package org.gradle.caching;

import java.io.IOException;
import java.io.OutputStream;

public interface BuildCacheEntryWriter {
    void writeTo(OutputStream output) throws IOException;

    long getSize();
}
