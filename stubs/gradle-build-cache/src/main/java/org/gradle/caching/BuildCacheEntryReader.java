// Stand-in written for this project (no registry serves this library): reads an entry that a cache service found.
package org.gradle.caching;

import java.io.IOException;
import java.io.InputStream;

public interface BuildCacheEntryReader {
    void readFrom(InputStream input) throws IOException;
}
