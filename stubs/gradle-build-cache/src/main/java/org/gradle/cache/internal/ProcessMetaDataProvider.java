// Stand-in written for this project (no registry serves this library): names this process in the lock files it holds; the plugin
// hands in its own implementation.
package org.gradle.cache.internal;

public interface ProcessMetaDataProvider {
    String getProcessIdentifier();

    String getProcessDisplayName();
}
