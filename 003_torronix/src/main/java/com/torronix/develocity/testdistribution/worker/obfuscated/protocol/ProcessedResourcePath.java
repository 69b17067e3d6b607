/*
 * Immutable pair of a resource path and a charset. create stores the charset as its canonical name
 * string, so the value holds text rather than a Charset object.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import java.nio.charset.Charset;

import org.immutables.value.Value;

@Value.Immutable
public interface ProcessedResourcePath {
    Class<? extends ProcessedResourcePath> TYPE = ImmutableProcessedResourcePath.class;

    static ProcessedResourcePath create(String path, Charset charset) {
        return ImmutableProcessedResourcePath.of(path, charset.name());
    }

    String getPath();

    String getCharset();
}
