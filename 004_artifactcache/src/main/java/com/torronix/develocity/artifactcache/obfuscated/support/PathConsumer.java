/*
 * Functional interface that receives one Path and can serve as a lambda target.
 */
package com.torronix.develocity.artifactcache.obfuscated.support;

import java.nio.file.Path;

@FunctionalInterface
public interface PathConsumer {

    void accept(Path p);
}
