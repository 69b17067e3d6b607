/*
 * Immutable value that holds only a Java major version, as an int.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable
public interface JavaVersion2 {
    Class<? extends JavaVersion2> TYPE = ImmutableJavaVersion2.class;

    static JavaVersion2 create(int majorVersion) {
        return ImmutableJavaVersion2.of(majorVersion);
    }

    int getMajorVersion();
}
