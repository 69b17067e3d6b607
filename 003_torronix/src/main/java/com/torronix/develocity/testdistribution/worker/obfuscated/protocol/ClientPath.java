/*
 * Immutable value for a path on the client: a required path plus an optional relative path and an
 * optional workspace root name. Instances are compared and hashed by value, and a null path throws
 * NullPointerException.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface ClientPath {
    Class<? extends ClientPath> TYPE = ImmutableClientPath.class;

    static ClientPath create(String path, @Nullable String relativePath, @Nullable String workspaceRootName) {
        return ImmutableClientPath.of(path, relativePath, workspaceRootName);
    }

    String getPath();
    @Nullable
    String getRelativePath();
    @Nullable
    String getWorkspaceRootName();
}
