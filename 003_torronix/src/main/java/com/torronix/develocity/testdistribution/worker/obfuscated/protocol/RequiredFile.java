/*
 * Immutable record of a client file or directory that the workspace needs, given by its client
 * path, a directory flag and a content hash.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.ContentHash;

import org.immutables.value.Value;

@Value.Immutable
public interface RequiredFile {
    Class<? extends RequiredFile> TYPE = ImmutableRequiredFile.class;

    static RequiredFile create(ClientPath clientPath, boolean directory, ContentHash contentHash) {
        return ImmutableRequiredFile.of(clientPath, directory, contentHash);
    }

    ClientPath getClientPath();

    boolean isDirectory();

    ContentHash getContentHash();
}
