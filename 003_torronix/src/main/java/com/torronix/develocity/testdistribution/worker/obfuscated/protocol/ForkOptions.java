/*
 * Immutable settings for launching a forked JVM: the working directory, the runtime classpath and
 * module path, the Java version, the JVM arguments, the environment variables, a placeholder
 * string for the partition number, and the time the forked VM is allowed for shutdown.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.immutables.value.Value;

@Value.Immutable
public interface ForkOptions {
    Class<? extends ForkOptions> TYPE = ImmutableForkOptions.class;

    static ForkOptions create(String workingDirectory, List<String> runtimeClasspath, List<String> modulePath, JavaVersion2 javaVersion, RemoteJvmArgs jvmArgs, Map<String, String> environment, String partitionNumberPlaceholder, Duration forkedVMShutdownTimeout) {
        return ImmutableForkOptions.of(workingDirectory, runtimeClasspath, modulePath, javaVersion, jvmArgs, environment, partitionNumberPlaceholder, forkedVMShutdownTimeout);
    }

    String getWorkingDirectory();

    List<String> getRuntimeClasspath();

    List<String> getModulePath();

    JavaVersion2 getJavaVersion();

    /**
     * Holds parsed arguments, with any JDWP debug argument kept apart from the others.
     */
    RemoteJvmArgs getJvmArgs();

    Map<String, String> getEnvironment();

    String getPartitionNumberPlaceholder();

    Duration getForkedVMShutdownTimeout();
}
