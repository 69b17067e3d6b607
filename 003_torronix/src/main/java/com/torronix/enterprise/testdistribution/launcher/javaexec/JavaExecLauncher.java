/*
 * Forks a JVM that runs a given main class and hands the caller a handle for talking to it and
 * ending it. fork binds a loopback server socket on a free port and builds the command line from
 * the options: JVM args, an optional temp directory, an optional module path, the caller's
 * classpath with the launcher's own code sources appended, the main class and the port. It starts
 * that command through the shared ProcessLauncher. The ForkedProcess it returns owns the socket:
 * awaitConnection accepts one connection and closes it, and close closes it again and kills the
 * JVM. When a JVM has already exited, failures are reported as ExecException carrying its exit
 * value.
 */
package com.torronix.enterprise.testdistribution.launcher.javaexec;

import com.torronix.develocity.testdistribution.worker.internal.dep.com.esotericsoftware.kryo.kryo5.Kryo;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage.ConsoleStream;
import com.torronix.develocity.testdistribution.worker.obfuscated.process.CommandLine;
import com.torronix.develocity.testdistribution.worker.obfuscated.process.ProcessLauncher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.junit.platform.launcher.core.LauncherFactory;

/**
 * Forks JVMs that run a main class and connect back to a loopback socket whose port is their only
 * argument. The worker's own classes, Kryo and the JUnit Platform launcher follow the given
 * classpath.
 */
public class JavaExecLauncher implements AutoCloseable {
    /**
     * Total time awaitConnection waits for the forked JVM to connect before it gives up with a
     * TimeoutException.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofMinutes(1);
    /**
     * How long run waits, after an action fails, for the JVM to exit so the failure can name its
     * exit value.
     */
    private static final Duration EXIT_GRACE = Duration.ofSeconds(5);

    private final ProcessLauncher processLauncher = new ProcessLauncher();

    public ForkedProcess fork(JavaForkOptions options, String mainClass, BiConsumer<ConsoleStream, String> outputConsumer) throws IOException {
        // Port 0 lets the OS pick a free port and the backlog of 1 fits the single connection
        // expected; binding to loopback keeps the socket off external interfaces.
        ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            CommandLine.Builder command = CommandLine.builder(options.getExecutable().getPath())
                .addArguments(options.getJvmArgs());
            // With no temp directory configured, no flag is added and the child keeps its default
            // java.io.tmpdir.
            if (options.getTempDirectory() != null) {
                command.addArgument("-Djava.io.tmpdir=" + options.getTempDirectory());
            }
            // An empty module path adds no flag at all.
            if (!options.getModulePath().isEmpty()) {
                command.addArgument("--module-path").addArgument(options.getModulePath().asPath());
            }
            // plus keeps the caller's entries first and appends only launcher entries not already
            // present, e.g. [a.jar, k.jar] plus [w.jar, k.jar] gives a.jar, k.jar, w.jar; the port
            // comes right after the main class, so it is the main class's sole argument.
            command.addArgument("-cp").addArgument(options.getClasspath().plus(launcherClasspath()).asPath())
                .addArgument(mainClass)
                .addArgument(String.valueOf(serverSocket.getLocalPort()));
            // The options object doubles as the LaunchEnvironment, supplying working directory and
            // environment to the process launcher.
            ProcessLauncher.RunningProcess process = processLauncher.launch(command.build(), options, outputConsumer);
            return new ForkedProcess(process, serverSocket, options.getShutdownTimeout());
        } catch (IOException | RuntimeException e) {
            // Until ForkedProcess takes the socket over, fork owns it, so any failure closes it
            // here before the original exception is rethrown unchanged.
            serverSocket.close();
            throw e;
        }
    }

    /**
     * Locates the jar or class folder from which each listed class was loaded; several classes in
     * one jar yield repeated paths, which collapse when plus merges them through a LinkedHashSet.
     */
    private static Classpath launcherClasspath() {
        return Classpath.of(Stream.of(JavaExecLauncher.class, Kryo.class, LauncherFactory.class,
                org.junit.platform.engine.TestEngine.class, org.junit.platform.commons.util.ReflectionUtils.class,
                org.opentest4j.AssertionFailedError.class)
            .map(JavaExecLauncher::codeSource)
            .toList());
    }

    private static Path codeSource(Class<?> type) {
        try {
            // The code source URL becomes a URI, which Paths.get turns into a file system path; a
            // location that is not a valid URI is treated as an unrecoverable state.
            return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        processLauncher.close();
    }

    /**
     * A forked JVM; closing it kills the JVM if it still runs.
     */
    public static class ForkedProcess implements AutoCloseable {
        private final ProcessLauncher.RunningProcess process;
        private final ServerSocket serverSocket;
        /**
         * Taken from the fork options; bounds how long waitForExit lets the JVM end on its own.
         */
        private final Duration shutdownTimeout;

        private ForkedProcess(ProcessLauncher.RunningProcess process, ServerSocket serverSocket, Duration shutdownTimeout) {
            this.process = process;
            this.serverSocket = serverSocket;
            this.shutdownTimeout = shutdownTimeout;
        }

        /**
         * Waits for the JVM to connect back; fails as soon as the JVM has exited.
         */
        public Socket awaitConnection() throws TimeoutException {
            // System.nanoTime is monotonic, so changes to the wall clock do not stretch or shorten
            // the wait.
            long deadline = System.nanoTime() + CONNECT_TIMEOUT.toNanos();
            // try-with-resources closes the server socket on success, timeout or failure, so at
            // most one connection is ever accepted.
            try (ServerSocket server = serverSocket) {
                // Accept blocks for at most 200 ms at a time, so a JVM that dies before connecting
                // is noticed within about 200 ms instead of after the full minute.
                server.setSoTimeout(200);
                while (System.nanoTime() < deadline) {
                    try {
                        return server.accept();
                    } catch (SocketTimeoutException e) {
                        // No exception underlies this check, so the termination error is raised
                        // with a null cause.
                        checkAlive(null);
                    }
                }
            } catch (IOException e) {
                throw new ExecException("Failed to accept the connection of the forked test JVM", e);
            }
            // Reached only once the deadline passes without a connection; the socket is already
            // closed by then.
            throw new TimeoutException("Forked test JVM did not connect within " + CONNECT_TIMEOUT.toSeconds() + " seconds");
        }

        /**
         * Runs the action that talks to the JVM; when it fails because the JVM exited, the
         * failure says so with the exit value.
         */
        public <T> T run(Callable<T> action) throws TimeoutException, IOException, InterruptedException {
            try {
                return action.call();
            } catch (TimeoutException | IOException | InterruptedException | RuntimeException e) {
                // A failed exchange often means the JVM is going down, so a bounded wait for its
                // exit lets the error report the exit value; if it still runs after the grace
                // period, the original exception is rethrown unchanged.
                Optional<Integer> exitValue = process.waitFor(EXIT_GRACE);
                if (exitValue.isPresent()) {
                    throw terminated(exitValue.get(), e);
                }
                throw e;
            } catch (Exception e) {
                // Any other checked exception from the Callable cannot pass through run's
                // signature, so it is wrapped with its own message.
                throw new ExecException(e.getMessage(), e);
            }
        }

        private void checkAlive(Throwable cause) {
            if (!process.getProcess().isAlive()) {
                // The given cause is chained so the exit report keeps the failure that led to the
                // check.
                throw terminated(process.getProcess().exitValue(), cause);
            }
        }

        private static ExecException terminated(int exitValue, Throwable cause) {
            return new ExecException("Forked test JVM terminated unexpectedly with exit value " + exitValue, cause);
        }

        /**
         * Waits for the JVM to exit within the shutdown timeout, then kills it.
         */
        public void waitForExit() throws InterruptedException {
            // An empty result means the JVM still runs after the shutdown timeout, and only then
            // is it destroyed.
            if (process.waitFor(shutdownTimeout).isEmpty()) {
                destroy();
            }
        }

        private void destroy() throws InterruptedException {
            try {
                // A TimeoutException from destroy is turned into an unchecked ExecException
                // carrying the same message.
                process.destroy();
            } catch (TimeoutException e) {
                throw new ExecException(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws InterruptedException, IOException {
            // The socket is closed here too, for a JVM that never connected; closing a
            // ServerSocket that awaitConnection already closed has no effect.
            serverSocket.close();
            destroy();
        }
    }
}
