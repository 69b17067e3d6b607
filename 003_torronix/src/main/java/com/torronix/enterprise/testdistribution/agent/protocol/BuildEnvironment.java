package com.torronix.enterprise.testdistribution.agent.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.jvm.JavaVersion;

import java.nio.file.Path;

/**
 * The Java installations an agent offers on its machine.
 */
public interface BuildEnvironment {
    /**
     * Fails when the agent offers no installation of the given major version.
     */
    JavaInstallation getJavaInstallation(JavaVersion version);

    interface JavaInstallation {
        /**
         * The java executable of the installation.
         */
        Path getJava();
    }
}
