/*
 * Immutable description of an output path declared by the client. An entry either stands alone as
 * a root or points to an enclosing declared path plus its path relative to that ancestor, so
 * entries form chains that end at a root.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface DeclaredOutputPath {
    Class<? extends DeclaredOutputPath> TYPE = ImmutableDeclaredOutputPath.class;

    /**
     * A nested entry records the enclosing declared path and this entry's path relative to it.
     */
    static DeclaredOutputPath nested(ClientPath clientPath, boolean directory, DeclaredOutputPath ancestor, String ancestorRelativePath) {
        return ImmutableDeclaredOutputPath.of(clientPath, directory, ancestor, ancestorRelativePath);
    }

    /**
     * A root entry leaves both ancestor fields null, which is what isNested tests.
     */
    static DeclaredOutputPath root(ClientPath clientPath, boolean directory) {
        return ImmutableDeclaredOutputPath.of(clientPath, directory, null, null);
    }

    ClientPath getClientPath();

    boolean isDirectory();

    @Nullable
    DeclaredOutputPath getAncestor();

    @Nullable
    String getAncestorRelativePath();

    default boolean isNested() {
        return getAncestor() != null;
    }
}
