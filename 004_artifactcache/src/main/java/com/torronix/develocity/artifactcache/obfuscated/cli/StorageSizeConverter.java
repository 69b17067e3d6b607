/*
 * Lets picocli turn option text such as '500MiB' into a StorageSize by delegating to
 * StorageSize.parse.
 */
package com.torronix.develocity.artifactcache.obfuscated.cli;

import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

public class StorageSizeConverter implements CommandLine.ITypeConverter<StorageSize> {

    @Override
    public StorageSize convert(String value) {
        return StorageSize.parse(value);
    }
}
