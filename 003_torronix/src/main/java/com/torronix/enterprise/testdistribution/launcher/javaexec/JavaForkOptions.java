/*
 * Holds, unchangeably, all that is needed to fork one test JVM: the java to run, its paths,
 * arguments, environment changes and shutdown timing. JavaExecLauncher reads the executable, JVM
 * args, temp directory, module path and classpath to build the command line. It then passes the
 * whole object to the process launcher as its LaunchEnvironment, which supplies the working
 * directory, environment, variables to unset and the engine flag. A changed value is had only by
 * copying, as withJvmArgs does.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.develocity.testdistribution.worker.obfuscated.process.LaunchEnvironment;
import com.torronix.nullability.Nullable;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How to fork a test JVM on this machine: its java, working directory, paths, arguments and
 * environment. The launch environment's executable is the working directory.
 */
public final class JavaForkOptions implements LaunchEnvironment {
    private final JavaExecutable executable;
    private final Path workingDirectory;
    /**
     * Classpath has no mutators and copies its list in of, so sharing these instances between
     * copies of the options is harmless.
     */
    private final Classpath classpath;
    private final Classpath modulePath;
    private final List<String> jvmArgs;
    private final Map<String, String> environment;
    private final Set<String> unsetVariables;
    private final String sessionIdPlaceholder;
    private final Duration shutdownTimeout;
    private final boolean useErsatzEngine;
    /**
     * When null, JavaExecLauncher adds no java.io.tmpdir flag to the command line.
     */
    @Nullable
    private final Path tempDirectory;

    private JavaForkOptions(JavaExecutable executable, Path workingDirectory, Classpath classpath, Classpath modulePath,
                            List<String> jvmArgs, Map<String, String> environment, Set<String> unsetVariables,
                            String sessionIdPlaceholder, Duration shutdownTimeout, boolean useErsatzEngine,
                            @Nullable Path tempDirectory) {
        this.executable = executable;
        this.workingDirectory = workingDirectory;
        this.classpath = classpath;
        this.modulePath = modulePath;
        // The copies are immutable, so later changes to the caller's collections do not reach
        // these options; copyOf throws NullPointerException on null elements, keys or values.
        this.jvmArgs = List.copyOf(jvmArgs);
        this.environment = Map.copyOf(environment);
        this.unsetVariables = Set.copyOf(unsetVariables);
        this.sessionIdPlaceholder = sessionIdPlaceholder;
        this.shutdownTimeout = shutdownTimeout;
        this.useErsatzEngine = useErsatzEngine;
        this.tempDirectory = tempDirectory;
    }

    public static JavaForkOptions of(JavaExecutable executable, Path workingDirectory, Classpath classpath, Classpath modulePath,
                                     List<String> jvmArgs, Map<String, String> environment, Set<String> unsetVariables,
                                     String sessionIdPlaceholder, Duration shutdownTimeout, boolean useErsatzEngine,
                                     @Nullable Path tempDirectory) {
        return new JavaForkOptions(executable, workingDirectory, classpath, modulePath, jvmArgs, environment, unsetVariables,
            sessionIdPlaceholder, shutdownTimeout, useErsatzEngine, tempDirectory);
    }

    /**
     * Goes through of, so the new JVM arg list is copied just as in the first construction; all
     * other values carry over.
     */
    public JavaForkOptions withJvmArgs(List<String> jvmArgs) {
        return of(executable, workingDirectory, classpath, modulePath, jvmArgs, environment, unsetVariables,
            sessionIdPlaceholder, shutdownTimeout, useErsatzEngine, tempDirectory);
    }

    public JavaExecutable getExecutable() {
        return executable;
    }

    public Path getWorkingDirectory() {
        return workingDirectory;
    }

    public Classpath getClasspath() {
        return classpath;
    }

    public Classpath getModulePath() {
        return modulePath;
    }

    public List<String> getJvmArgs() {
        return jvmArgs;
    }

    public String getSessionIdPlaceholder() {
        return sessionIdPlaceholder;
    }

    public Duration getShutdownTimeout() {
        return shutdownTimeout;
    }

    @Nullable
    public Path getTempDirectory() {
        return tempDirectory;
    }

    /**
     * The java binary for the command line is taken from getExecutable() by the launcher, not from
     * this method.
     */
    @Override
    public Path executable() {
        return workingDirectory;
    }

    @Override
    public Map<String, String> environment() {
        return environment;
    }

    @Override
    public Set<String> unsetVariables() {
        return unsetVariables;
    }

    @Override
    public boolean useErsatzEngine() {
        return useErsatzEngine;
    }
}
