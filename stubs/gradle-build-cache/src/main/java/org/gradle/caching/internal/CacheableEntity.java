// Stand-in written for this project (no registry serves this library): a unit of work whose named outputs go into one
// cache entry.
package org.gradle.caching.internal;

import java.io.File;

import org.gradle.internal.file.TreeType;

public interface CacheableEntity {
    String getIdentity();

    Class<?> getType();

    default String getDisplayName() {
        return getIdentity();
    }

    /** Names each output tree with its root; the names must differ and hold no '/'. */
    void visitOutputTrees(CacheableTreeVisitor visitor);

    interface CacheableTreeVisitor {
        void visitOutputTree(String name, TreeType type, File root);
    }
}
