/*
 * Immutable pair of strings naming one workspace root and giving its path.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkspaceRoot {
    Class<? extends WorkspaceRoot> TYPE = ImmutableWorkspaceRoot.class;

    static WorkspaceRoot create(String name, String path) {
        return ImmutableWorkspaceRoot.of(name, path);
    }

    String getName();
    String getPath();
}
