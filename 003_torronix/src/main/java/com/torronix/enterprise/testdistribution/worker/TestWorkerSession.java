/*
 * Runs one remote test session on a worker. Opening forks a test JVM inside a local workspace,
 * executing runs a test partition in that JVM, and closing shuts the JVM down and cleans the
 * workspace. All three operations run on one single-threaded executor, so they proceed in
 * submission order and pass the session along through the volatile `openSession` field: open sets
 * it, execute requires it, and close clears it. Each returns a future whose failure is turned by
 * `handle` into a `WorkerOutcome` carrying the reply message. Failures other than cancellation are
 * also reported as severe errors. When the fork options carry a JDWP argument, a loopback debug
 * server relays debugger traffic between the forked JVM and the client.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.concurrent.ThrowableUnwrapper;
import com.torronix.develocity.testdistribution.worker.obfuscated.concurrent.ExecutorFactory;
import com.torronix.develocity.testdistribution.worker.obfuscated.closeable.Closeables;
import com.torronix.develocity.testdistribution.worker.obfuscated.ref.MutableRef;
import com.torronix.develocity.testdistribution.worker.obfuscated.ref.Ref;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.ExecutionResult;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.ProcessListener;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.TestEventListener;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.TestLauncher;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.DisposeCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ExecuteTestsPartition;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ProcessFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ReadyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RemoteJvmArgs;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.RemoteJvmArgs.JdwpJvmArg;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.SessionFailed;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ShutdownCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StartSessionCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StopCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.debug.BoundDebugServer;
import com.torronix.develocity.testdistribution.worker.obfuscated.debug.DebugConnection;
import com.torronix.develocity.testdistribution.worker.obfuscated.debug.DebugServer;
import com.torronix.develocity.testdistribution.worker.obfuscated.debug.DebugServerListener;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.develocity.testdistribution.worker.obfuscated.jvm.JavaVersion;
import com.torronix.enterprise.testdistribution.launcher.javaexec.Classpath;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecutable;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaForkOptions;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session, debug server and debug connection are volatile because `closeResources`,
 * `sendToDebugger` and `closeDebugConnection` run on the caller's thread, not on the executor.
 */
@SuppressFBWarnings(
    value = "SECPTI",
    justification = "Reading files at user specified location is intentional")
class TestWorkerSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestWorkerSession.class);

    /**
     * Set once the first partition execution starts and never reset. `closeSession` releases the
     * workspace only when it is true.
     */
    private final AtomicBoolean executionStarted = new AtomicBoolean();
    /**
     * One thread serializes open, execute and close. `closeResources` interrupts it with
     * `shutdownNow`.
     */
    private final ExecutorService executor = ExecutorFactory.singleThreaded("TestDistributionWorker");
    private final Workspace workspace;
    private final TestLauncher launcher;
    private final WorkerContext context;
    private final SevereErrorReporter severeErrorReporter;
    private final Consumer<TestMessage> messageCallback;
    /**
     * Built once; forwards test events, with paths translated from the workspace, to
     * `messageCallback` and reports progress.
     */
    private final TestEventListener connector;

    /**
     * Non-null from a successful `launch` until a successful close.
     */
    @Nullable
    private volatile TestLauncher.Session openSession;

    /**
     * Only assigned when the fork options request JDWP. It is stored before binding, so
     * `closeResources` can reach it even if binding blocks or fails.
     */
    @Nullable
    private volatile DebugServer debugServer;

    /**
     * Assigned once the forked JVM connects to the debug server; `sendToDebugger` requires it.
     */
    @Nullable
    private volatile DebugConnection debugConnection;

    TestWorkerSession(
        Workspace workspace,
        TestLauncher launcher,
        WorkerContext context,
        SevereErrorReporter severeErrorReporter,
        Consumer<TestMessage> messageCallback) {
        this.workspace = workspace;
        this.launcher = launcher;
        this.context = context;
        this.severeErrorReporter = severeErrorReporter;
        this.messageCallback = messageCallback;
        this.connector = createConnector(messageCallback, context.getProgressListener(), workspace);
    }

    private static TestEventListener createConnector(
        Consumer<TestMessage> messageCallback, WorkerProgressListener progressListener, Workspace workspace) {
        PathTranslator pathTranslator = new PathTranslator(workspace);
        return TestEventListener.combine(
            new EventForwarder(messageCallback, pathTranslator),
            new ProgressReporter(progressListener));
    }

    /**
     * An `InterruptedException` becomes a `CancellationException`, which `completeOperation` maps
     * to a cancelled outcome instead of a severe error. Any other exception becomes `openFailed`
     * plus a severe-error report.
     */
    CompletableFuture<WorkerOutcome> openSession(StartSessionCommand command, Runnable whenStarted) {
        return CompletableFuture.runAsync(() -> {
            // Runs on the executor thread before any work, so the caller learns when the operation
            // has left the queue.
            whenStarted.run();
            try {
                JavaForkOptions forkOptions = createForkOptions(command.getForkOptions());
                // The workspace and working directory are prepared before the existing-session
                // check.
                prepareWorkspace(forkOptions.getWorkingDirectory());
                if (openSession != null) {
                    throw new IllegalStateException("There's already an open session");
                }
                context.getProgressListener().onWorkerProgress(() -> "Forking test JVM");
                // These refs let `forwardJdwp` swap in rewritten fork options and a listener from
                // inside the lambda. Without a JDWP argument they keep the original options and
                // the no-op listener.
                MutableRef<JavaForkOptions> modifiedForkOptions = Ref.of(forkOptions);
                MutableRef<ProcessListener> processListener = Ref.of(ProcessListener.NOOP);
                command.getForkOptions().getJvmArgs().getJdwpArg()
                    .ifPresent(jdwpArg -> forwardJdwp(jdwpArg, forkOptions, modifiedForkOptions, processListener));
                openSession = launcher.launch(command.getSessionId(), modifiedForkOptions.get(), messageCallback::accept, processListener.get());
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }, executor)
            .handle((ignored, failure) -> completeOperation("opening session", failure, WorkerOutcome::openSucceeded, WorkerOutcome::openFailed));
    }

    private void forwardJdwp(
        JdwpJvmArg jdwpArg,
        JavaForkOptions forkOptions,
        MutableRef<JavaForkOptions> modifiedForkOptions,
        MutableRef<ProcessListener> processListener
    ) {
        RemoteJvmArgs remoteJvmArgs = RemoteJvmArgs.parse(forkOptions.getJvmArgs());
        String hostAddress = InetAddress.getLoopbackAddress().getHostAddress();

        // Shared by the process listener, which sets it on stop, and the debug server listener,
        // which checks it on error. This keeps errors during process shutdown at debug level.
        AtomicBoolean terminating = new AtomicBoolean();
        @SuppressWarnings("resource")
        DebugServer debugServer = createDebugServer(jdwpArg, hostAddress, terminating);
        this.debugServer = debugServer;

        // `join` blocks the executor thread until the server is bound, because the port is needed
        // to build the JVM arguments.
        BoundDebugServer boundServer = debugServer.bind().join();
        int port = boundServer.address().getPort();
        LOGGER.info("Listening for local debug connections on port {}", port);
        modifiedForkOptions.set(
            forkOptions.withJvmArgs(
                remoteJvmArgs.withJdwpArg(jdwpArg.withServer(false).withAddress(hostAddress + ":" + port))
                    .getAllJvmArgs()));

        processListener.set(new ProcessListener() {
            @Override
            public void onStart() {
                try {
                    // Blocks process start until the debugger connection is accepted. On failure
                    // `whenComplete` does nothing, so `join` throws, and the failure is rethrown
                    // with the unwrapped cause and the port in the message.
                    boundServer.acceptConnection().whenComplete((connection, failure) -> {
                        if (failure == null) {
                            LOGGER.info("Accepted local debug connection on port {}", port);
                            debugConnection = connection;
                            // The client is sent a `StopCommand` only after the connection is
                            // stored, so `sendToDebugger` can use it from then on.
                            messageCallback.accept(StopCommand.create());
                        }
                    }).join();
                } catch (CompletionException | CancellationException e) {
                    throw new RuntimeException("Failed to accept local debug connection on port " + port, ThrowableUnwrapper.unwrap(e));
                }
            }

            @Override
            public void onStop() {
                terminating.set(true);
            }
        });
    }

    private DebugServer createDebugServer(
        JdwpJvmArg jdwpArg,
        String loopbackAddress,
        AtomicBoolean terminating
    ) {
        // Port 0 lets the operating system pick a free port. `bind` reports the actual port.
        return new DebugServer(
            new InetSocketAddress(loopbackAddress, 0),
            jdwpArg.getTimeout(),
            new DebugServerListener() {
                @Override
                public void onClosed() {
                    LOGGER.debug("Notifying client that local debug connection was closed");
                    // When the local connection closes, the client is sent a `ReadyCommand`.
                    messageCallback.accept(ReadyCommand.create());
                }

                @Override
                public void onPacket(PayloadMessage message) {
                    LOGGER.debug("Forwarding JDWP packet received from local JVM to client: {}", message);
                    messageCallback.accept(message);
                }

                @Override
                public void onError(Throwable cause) {
                    // Once the process is stopping, connection errors are expected and are not
                    // reported to the client as a `ProcessFailed`.
                    if (terminating.get()) {
                        LOGGER.debug("Ignoring error handling local debug connection as the process is terminating", cause);
                    } else {
                        LOGGER.error("Error handling local debug connection", cause);
                        messageCallback.accept(ProcessFailed.create(FailureDetails.from(cause)));
                    }
                }
            });
    }

    CompletableFuture<WorkerOutcome> executePartition(ExecuteTestsPartition command, Runnable whenStarted) {
        return CompletableFuture.supplyAsync(() -> {
            whenStarted.run();
            // Set before `getSession`, so even a failed execution lets `closeSession` release the
            // workspace.
            executionStarted.set(true);
            try {
                // Without an open session `getSession` throws `NullPointerException`. That becomes
                // an `executionFailed` outcome and a severe-error report.
                return getSession().execute(command.getExecuteTestsCommand(), connector);
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }, executor)
            .handle((result, failure) -> completeWithResult(
                "executing partition",
                result,
                failure,
                WorkerOutcome::fromTestResult,
                WorkerOutcome::executionFailed));
    }

    /**
     * The session is cleared and the workspace released only when `close` succeeds. Output files
     * are deleted in every case.
     */
    CompletableFuture<WorkerOutcome> closeSession(Runnable whenStarted) {
        return CompletableFuture.runAsync(() -> {
            whenStarted.run();
            try {
                getSession().close();
                openSession = null;
                releaseWorkspace();
            } finally {
                deleteOutputFiles();
            }
        }, executor)
            .handle((ignored, failure) -> completeOperation("closing session", failure, WorkerOutcome::closeSucceeded, WorkerOutcome::closeFailed));
    }

    /**
     * Adapts operations that have no result by passing null and ignoring it on success.
     */
    private WorkerOutcome completeOperation(
        String operation,
        @Nullable Throwable failure,
        Supplier<WorkerOutcome> onSuccess,
        Function<Throwable, WorkerOutcome> onFailure
    ) {
        return completeWithResult(operation, null, failure, ignored -> onSuccess.get(), onFailure);
    }

    /**
     * Decides the outcome. With no failure, an interrupt flag on the thread running this handler
     * (for example after `shutdownNow`) still yields a cancelled outcome rather than success. A
     * failure whose cause is a `CancellationException` is also cancelled. Any other failure is
     * reported as a severe error with its message and mapped by `onFailure`.
     */
    private <T> WorkerOutcome completeWithResult(
        String operation,
        @Nullable T result,
        @Nullable Throwable failure,
        Function<T, WorkerOutcome> onSuccess,
        Function<Throwable, WorkerOutcome> onFailure
    ) {
        if (failure == null) {
            if (Thread.currentThread().isInterrupted()) {
                return WorkerOutcome.cancelled(operation);
            }
            return onSuccess.apply(result);
        } else {
            Throwable cause = ThrowableUnwrapper.unwrap(failure);
            if (cause instanceof CancellationException) {
                return WorkerOutcome.cancelled(operation);
            }
            severeErrorReporter.reportSevereError(cause.getMessage());
            return onFailure.apply(cause);
        }
    }

    /**
     * Passes three closeables to `Closeables.closeAll`: the debug server, the executor shutdown,
     * and the session that may still be open.
     */
    void closeResources() {
        Closeables.closeAll(
            debugServer,
            () -> {
                executor.shutdownNow();
                try {
                    // `shutdownNow` interrupts the running operation; this waits up to one minute
                    // for it to stop and logs an error otherwise.
                    if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                        LOGGER.error("Remote test execution was not properly terminated");
                    }
                } catch (InterruptedException ignore) {
                    // Restores the interrupt flag so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            },
            () -> {
                TestLauncher.Session session = openSession;
                if (session != null) {
                    try {
                        session.close();
                    } catch (ExecException ignore) {
                    } catch (Exception e) {
                        LOGGER.error("Failed to close session", e);
                    }
                }
            });
    }

    /**
     * Picks the Java installation for the requested major version from the build environment. For
     * example, 17 gives `JavaVersion.of(17)` and `JavaExecutable.of(java, 17)`. Working directory,
     * classpaths, JVM arguments and environment values are mapped onto the local workspace.
     */
    private JavaForkOptions createForkOptions(ForkOptions remoteForkOptions) {
        int majorVersion = remoteForkOptions.getJavaVersion().getMajorVersion();
        return JavaForkOptions.of(
            JavaExecutable.of(
                context.getBuildEnvironment().getJavaInstallation(JavaVersion.of(majorVersion)).getJava(),
                majorVersion),
            workspace.resolveWorkingDirectory(remoteForkOptions.getWorkingDirectory()),
            toClasspath(remoteForkOptions.getRuntimeClasspath()),
            toClasspath(remoteForkOptions.getModulePath()),
            mapJvmArgs(remoteForkOptions.getJvmArgs().getAllJvmArgs()),
            mapEnvironment(remoteForkOptions.getEnvironment()),
            Collections.emptySet(),
            remoteForkOptions.getPartitionNumberPlaceholder(),
            remoteForkOptions.getForkedVMShutdownTimeout(),
            false,
            getTempDirectory());
    }

    /**
     * Passes the worker's own temp directory to the forked JVM. It returns null when the property
     * is unset or reading or parsing it throws, and that failure is logged rather than failing the
     * fork.
     */
    @Nullable
    private static Path getTempDirectory() {
        try {
            String property = System.getProperty("java.io.tmpdir");
            if (property == null) {
                LOGGER.debug("System property 'java.io.tmpdir' is not set and will not be propagated to the forked JVM.");
                return null;
            } else {
                return Paths.get(property);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to read the value of system property 'java.io.tmpdir'.", e);
            return null;
        }
    }

    private TestLauncher.Session getSession() {
        return Objects.requireNonNull(openSession);
    }

    private void prepareWorkspace(Path workingDirectory) throws InterruptedException {
        // The workspace is created lazily on the first open and reused by later opens.
        if (!workspace.isCreated()) {
            LOGGER.debug("Creating temporary workspace in {}", workspace.getRoot());
            workspace.create(context.getBuildCommunicator(), context.getProgressListener());
        }
        createWorkingDirectory(workingDirectory);
    }

    private static void createWorkingDirectory(Path workingDirectory) {
        try {
            Files.createDirectories(workingDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create working directory " + workingDirectory, e);
        }
    }

    private Classpath toClasspath(List<String> runtimeClasspath) {
        return Classpath.of(runtimeClasspath.stream()
            .map(workspace::toLocalPath)
            .collect(Collectors.toList()));
    }

    private List<String> mapJvmArgs(List<String> jvmArgs) {
        return jvmArgs.stream()
            .map(workspace::replacePaths)
            .collect(Collectors.toList());
    }

    /**
     * Keys are kept as they are; only values go through path replacement.
     */
    private Map<String, String> mapEnvironment(Map<String, String> environment) {
        return environment.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> workspace.replacePaths(entry.getValue())));
    }

    private void releaseWorkspace() {
        // A session that never ran a partition closes without releasing the workspace.
        if (executionStarted.get()) {
            workspace.release(context.getBuildCommunicator(), context.getProgressListener());
        }
    }

    /**
     * Failures are logged and swallowed. An exception thrown from the `finally` in `closeSession`
     * would otherwise replace the close result.
     */
    private void deleteOutputFiles() {
        try {
            context.getProgressListener().onWorkerProgress(() -> "Deleting output files from workspace");
            workspace.deleteOutputFiles();
        } catch (Exception e) {
            LOGGER.warn("Failed to delete output files from workspace", e);
        }
    }

    void sendToDebugger(PayloadMessage message) {
        // Throws `NullPointerException` if no debugger connection has been accepted yet.
        Objects.requireNonNull(debugConnection).sendJdwpPacket(message);
    }

    void closeDebugConnection() {
        LOGGER.info("Closing local debug connection as requested by client");
        // Closes the whole debug server, not only the current connection.
        Objects.requireNonNull(debugServer).close();
    }

    /**
     * Pairs the reply for the client (null only for cancellation) with a log message, a log level
     * and an optional cause.
     */
    static class WorkerOutcome {

        static WorkerOutcome cancelled(String operation) {
            return new WorkerOutcome(null, "Cancelled while " + operation);
        }

        static WorkerOutcome openSucceeded() {
            return new WorkerOutcome(DisposeCommand.create(), "Opening session succeeded");
        }

        static WorkerOutcome openFailed(Throwable reason) {
            FailureDetails failure = FailureDetails.from(reason);
            return new WorkerOutcome(SessionFailed.create(failure), "Opening session failed", false, reason);
        }

        static WorkerOutcome fromTestResult(ExecutionResult testExecutionResult) {
            // Successful completion and recoverable failure are the two cases `ExecutionResult`
            // folds into.
            return testExecutionResult.fold(
                WorkerOutcome::executionSucceeded,
                WorkerOutcome::executionRecoverableFailure);
        }

        private static WorkerOutcome executionSucceeded(AllTestsCompleted event) {
            String status = event.isPassed() ? "all tests passed" : "some tests failed";
            // For example, 2 retries with failures gives "Executing tests succeeded (some tests
            // failed, with 2 retries)". With 0 retries the suffix is empty.
            String retries = event.getRetries() > 0 ? String.format(", with %d retries", event.getRetries()) : "";
            return new WorkerOutcome(event, String.format("Executing tests succeeded (%s%s)", status, retries));
        }

        private static WorkerOutcome executionRecoverableFailure(FailureDetails failure) {
            return executionFailureOf(TestFailure.recoverableFailure(failure), null);
        }

        static WorkerOutcome executionFailed(Throwable reason) {
            return executionFailureOf(TestFailure.unrecoverableFailure(FailureDetails.from(reason)), reason);
        }

        private static WorkerOutcome executionFailureOf(TestFailure testExecutionFailed, @Nullable Throwable reason) {
            // Only unrecoverable failures, which carry a throwable, are logged as errors.
            // Recoverable ones are logged at info with no cause.
            return new WorkerOutcome(testExecutionFailed, "Executing tests failed", reason != null, reason);
        }

        static WorkerOutcome closeSucceeded() {
            return new WorkerOutcome(ShutdownCommand.create(), "Closing session succeeded");
        }

        static WorkerOutcome closeFailed(Throwable reason) {
            FailureDetails failure = FailureDetails.from(reason);
            return new WorkerOutcome(CloseSessionRemotelyFailed.create(failure), "Closing session failed", false, reason);
        }

        @Nullable
        private final TestMessage response;

        private final String message;

        private final boolean logAsError;

        @Nullable
        private final Throwable reason;

        private WorkerOutcome(@Nullable TestMessage response, String message) {
            this(response, message, false, null);
        }

        private WorkerOutcome(
            @Nullable TestMessage response,
            String message,
            boolean logAsError,
            @Nullable Throwable reason
        ) {
            this.response = response;
            this.message = message;
            this.logAsError = logAsError;
            this.reason = reason;
        }

        Optional<TestMessage> getResponse() {
            return Optional.ofNullable(response);
        }

        /**
         * A trailing throwable argument is printed by SLF4J as the exception's stack trace. With a
         * null reason only the message is logged.
         */
        void log(org.slf4j.Logger logger) {
            if (logAsError) {
                logger.error(message, reason);
            } else {
                logger.info(message, reason);
            }
        }
    }
}
