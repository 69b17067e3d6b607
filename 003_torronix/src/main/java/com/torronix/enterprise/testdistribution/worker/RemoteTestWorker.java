/*
 * Runs remote test execution as a state machine. Decoded messages are dispatched to the current
 * state, which either rejects them with a warning or does the work and moves to the next state.
 * The usual path is STOPPED to STARTED on start, then SESSION_OPENED on a session start, then
 * RUNNING_TESTS on the first partition. On close, an opened or running worker goes to
 * SESSION_CLOSING and back to STARTED. State changes are compare-and-set from the state that
 * acted, and a new state's enter hook runs only after the swap succeeds. A workspace holder keeps
 * the workspace across sessions and reuses it when the options match.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.function.MemoizingSupplier;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.closeable.Closeables;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.JavaExecTestLauncher;
import com.torronix.develocity.testdistribution.worker.obfuscated.launch.TestLauncher;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.IncomingMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.CloseSessionRemotelyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ExecuteTestsPartition;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ForkRejected;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.PayloadMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ProtocolMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.ReadyCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.StartSessionCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.WorkspaceOptions;
import com.torronix.develocity.testdistribution.worker.obfuscated.registry.WorkerTypeRegistry;
import com.torronix.enterprise.testdistribution.agent.protocol.Worker;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerContext;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteTestWorker implements Worker {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteTestWorker.class);

    private final Supplier<TestLauncher> launcherFactory;
    /**
     * Begins as STOPPED. start only transitions from STOPPED, so a second start without stop
     * leaves the current state in place and logs a warning.
     */
    private final AtomicReference<WorkerState> state = new AtomicReference<>(WorkerState.STOPPED);

    @Nullable
    private volatile String requestedAgentShutdownReason;

    public RemoteTestWorker() {
        // Uses the default launcher. The package-private constructor accepts any launcher supplier
        // instead.
        this(JavaExecTestLauncher::new);
    }

    RemoteTestWorker(Supplier<TestLauncher> launcherFactory) {
        this.launcherFactory = launcherFactory;
    }

    @Override
    public void start(WorkerContext workerContext) {
        WorkerCommunicator communicator = new WorkerCommunicator(workerContext);
        SevereErrorReporter shutdownHandler = new SevereErrorReporter(this::requestAgentShutdown);
        // The launcher is created and the StartedState constructor reports "waiting" before the
        // compare-and-set is attempted.
        maybeTransition(WorkerState.STOPPED, new StartedState(workerContext, launcherFactory.get(), communicator, shutdownHandler, new WorkspaceHolder(communicator)));
    }

    @Override
    public void handle(byte[] rawMessage) {
        IncomingMessage message = WorkerTypeRegistry.getRegistry().decode(rawMessage);
        LOGGER.debug("Received message {}", message);
        // Each case asks for the current state at dispatch time and passes maybeTransition, so a
        // state can only move the machine if it is still the current one.
        switch (message) {
            case StartSessionCommand startSessionCommand -> getState().openSession(startSessionCommand, this::maybeTransition);
            case ExecuteTestsPartition executeTestsPartition -> getState().executeTests(executeTestsPartition, this::maybeTransition);
            // closeSession also receives getState. The closing state uses it after the close
            // finishes to reach whichever state is current by then.
            case CloseSessionRemotelyCommand closeSessionCommand -> getState().closeSession(closeSessionCommand, this::maybeTransition, this::getState);
            case PayloadMessage payloadMessage -> getState().forwardJdwp(payloadMessage, this::maybeTransition);
            case ReadyCommand ignored -> getState().closeJdwp(this::maybeTransition);
            default -> LOGGER.warn("Remote test worker received an unknown message: {}", message);
        }
    }

    @Override
    public void initiateShutdown(String reason) {
        // Communicating states send a shutdown request. STOPPED ignores it. A closing state waits
        // for the close first and then delegates.
        getState().requestShutdown(reason, this::maybeTransition);
    }

    @Override
    public void stop() {
        // release runs before the unconditional switch to STOPPED. For a closing state, release
        // blocks until the pending close has finished.
        getState().release();
        transition(WorkerState.STOPPED);
    }

    private void requestAgentShutdown(String reason) {
        requestedAgentShutdownReason = reason;
    }

    public Optional<String> getReasonIfAgentShutdownWasRequested() {
        return Optional.ofNullable(requestedAgentShutdownReason);
    }

    private void maybeTransition(WorkerState expectedPreviousState, WorkerState newState) {
        // AtomicReference compares with ==, not equals. A newly built record with equal fields
        // therefore does not match; only the exact instance that acted does. If another transition
        // won the race, the new state is dropped without enter and a warning is logged.
        if (state.compareAndSet(expectedPreviousState, newState)) {
            LOGGER.debug("{} > {}", expectedPreviousState.getDisplayName(), newState.getDisplayName());
            newState.enter();
        } else {
            LOGGER.warn("Failed to transition from {} to {}", expectedPreviousState.getDisplayName(), newState.getDisplayName());
        }
    }

    private void transition(WorkerState newState) {
        // The previous state is read for the log before the set. No expected state is checked.
        LOGGER.debug("{} > {}", getState().getDisplayName(), newState.getDisplayName());
        state.set(newState);
        newState.enter();
    }

    private WorkerState getState() {
        return state.get();
    }

    @FunctionalInterface
    private interface StateTransition {
        void apply(WorkerState expectedPreviousState, WorkerState newState);
    }

    /**
     * By default every command is rejected with a warning, and shutdown, release and enter do
     * nothing. STOPPED, which only supplies a display name, therefore handles no command.
     * Sub-interfaces override just the operations a state supports.
     */
    private interface WorkerState {
        WorkerState STOPPED = () -> "STOPPED";

        String getDisplayName();

        default void requestShutdown(String reason, StateTransition stateTransition) {
        }

        default void release() {
        }

        default void enter() {
        }

        default void openSession(StartSessionCommand command, StateTransition stateTransition) {
            rejectCommand("open remote session");
        }

        default void executeTests(ExecuteTestsPartition message, StateTransition stateTransition) {
            rejectCommand("execute tests remotely");
        }

        default void closeSession(CloseSessionRemotelyCommand command, StateTransition stateTransition, Supplier<WorkerState> currentState) {
            rejectCommand("close remote session");
        }

        default void forwardJdwp(PayloadMessage message, StateTransition stateTransition) {
            rejectCommand("forward JDWP packet");
        }

        default void closeJdwp(StateTransition stateTransition) {
            rejectCommand("close JDWP connection");
        }

        default void rejectCommand(String commandName) {
            LOGGER.warn("Received an unexpected command to {} in the {} test worker state", commandName, getDisplayName());
        }
    }

    /**
     * For states that have a live connection, a shutdown request becomes a ForkRejected message
     * carrying the reason.
     */
    private interface CommunicatingState extends WorkerState {
        @Override
        default void requestShutdown(String reason, StateTransition stateTransition) {
            getCommunicator().sendShutdownRequest(reason);
        }

        WorkerCommunicator getCommunicator();
    }

    /**
     * Forwards JDWP payloads and connection close to the session's debugger link while a session
     * is open or running.
     */
    private interface ForwardingState extends WorkerState {
        @Override
        default void forwardJdwp(PayloadMessage message, StateTransition stateTransition) {
            getSessionHandler().sendToDebugger(message);
        }

        @Override
        default void closeJdwp(StateTransition stateTransition) {
            getSessionHandler().closeDebugConnection();
        }

        TestWorkerSession getSessionHandler();
    }

    private interface ExecutingState extends WorkerState {
        @Override
        default void executeTests(ExecuteTestsPartition message, StateTransition stateTransition) {
            // The callback passed to executePartition reports progress and logs the partition
            // number. When the returned future completes, its output or exception is reported back
            // as the result.
            getSessionHandler()
                .executePartition(message, () -> {
                    reportExecuting();
                    LOGGER.info("Executing partition {}", message.getPartitionNumber());
                })
                .whenComplete((output, exception) -> getCommunicator().reportResult(message, output, exception));
            // The transition happens right after the partition is handed off, not when it
            // completes. From SESSION_OPENED it moves to a new RunningState. From RUNNING_TESTS,
            // getNextState returns this, so the compare-and-set swaps the state with itself and
            // enter does nothing.
            stateTransition.apply(this, getNextState());
        }

        default void reportExecuting() {
            getCommunicator().reportProgress(() -> "Executing tests");
        }

        WorkerCommunicator getCommunicator();

        TestWorkerSession getSessionHandler();

        WorkerState getNextState();
    }

    private interface ClosableSessionState extends WorkerState {
        @Override
        default void closeSession(CloseSessionRemotelyCommand command, StateTransition stateTransition, Supplier<WorkerState> currentState) {
            // Holds the ClosingState once it is built, so the completion callback transitions from
            // that exact instance. It is filled before the transition whose enter starts the
            // close, so it is set even if the close completes at once.
            AtomicReference<WorkerState> actualState = new AtomicReference<>();
            // enter first calls this supplier, which starts the close. requestShutdown and release
            // call it again to get a future they can join.
            MemoizingSupplier<CompletableFuture<?>> closeFuture = MemoizingSupplier.memoize(() -> getSessionHandler()
                .closeSession(
                    () -> {
                        reportClosing();
                        LOGGER.info("Closing current session");
                    }
                )
                .whenComplete((value, throwable) -> {
                    // Runs after the close succeeds or fails. The workspace is deleted only if it
                    // is no longer in use; otherwise it stays for a later session with matching
                    // options.
                    getWorkspaceHolder().releaseIf(workspace -> !workspace.isInUse());
                    // a failure while closing is rethrown only after the state transition and result report
                    RuntimeException exception = null;
                    try {
                        // A failure here is held back so that the move to a fresh StartedState and
                        // the result report still happen.
                        getSessionHandler().closeResources();
                    } catch (RuntimeException e) {
                        exception = e;
                    }
                    // Moves from the ClosingState to a new StartedState that reuses the context,
                    // launcher, communicator, error reporter and workspace holder. If stop has
                    // already set STOPPED, the compare-and-set fails and only a warning is logged.
                    stateTransition.apply(actualState.get(), new StartedState(getContext(), getLauncher(), getCommunicator(), getShutdownHandler(), getWorkspaceHolder()));
                    getCommunicator().reportResult(command, value, throwable);
                    if (exception != null) {
                        throw exception;
                    }
                }));
            ClosingState state = new ClosingState(closeFuture, currentState);
            actualState.set(state);
            // The close starts only if this transition succeeds, because enter is called only on a
            // successful compare-and-set.
            stateTransition.apply(this, state);
        }

        default void reportClosing() {
            getCommunicator().reportProgress(() -> "Closing session");
        }

        WorkerContext getContext();

        TestLauncher getLauncher();

        WorkerCommunicator getCommunicator();

        SevereErrorReporter getShutdownHandler();

        WorkspaceHolder getWorkspaceHolder();

        TestWorkerSession getSessionHandler();
    }

    /**
     * Accepts no commands, since the defaults reject them. requestShutdown and release first wait
     * for the close and then delegate to whatever state is current afterwards, normally the new
     * StartedState.
     */
    private record ClosingState(MemoizingSupplier<CompletableFuture<?>> pendingClose, Supplier<? extends WorkerState> nextState) implements WorkerState {

        @Override
        public void enter() {
            pendingClose.get();
        }

        @Override
        public String getDisplayName() {
            return "SESSION_CLOSING";
        }

        @Override
        public void requestShutdown(String reason, StateTransition stateTransition) {
            // join throws a CompletionException if the close future failed, including when the
            // completion callback rethrew a resource failure. In that case the delegation is
            // skipped.
            pendingClose.get().join();
            nextState.get().requestShutdown(reason, stateTransition);
        }

        @Override
        public void release() {
            pendingClose.get().join();
            nextState.get().release();
        }
    }

    private record StartedState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator,
                                SevereErrorReporter shutdownHandler, WorkspaceHolder workspaceHolder) implements CommunicatingState {
        /**
         * Reports "waiting" every time one is built: at start, after each close, and even when the
         * following compare-and-set fails.
         */
        private StartedState {
            communicator.reportWaiting();
        }

        @Override
        public String getDisplayName() {
            return "STARTED";
        }

        @Override
        public void openSession(StartSessionCommand command, StateTransition stateTransition) {
            // The existing workspace is reused when its options match. Otherwise it is deleted and
            // a new temporary one is created.
            Workspace workspace = workspaceHolder.getOrCreateWorkspace(command.getWorkspaceOptions());
            TestWorkerSession sessionHandler = new TestWorkerSession(workspace, launcher, context, shutdownHandler, communicator::sendMessage);
            // The state switches before the open starts, so messages handled while opening are
            // dispatched to the opened state.
            stateTransition.apply(this, new OpenedState(context, launcher, communicator, shutdownHandler, workspaceHolder, sessionHandler));
            sessionHandler.openSession(command, () -> {
                    reportOpening();
                    LOGGER.info("Opening session {}", command.getSessionId());
                })
                .whenComplete((value, exception) -> communicator.reportResult(command, value, exception));
        }

        private void reportOpening() {
            communicator.reportProgress(() -> "Opening session");
        }

        @Override
        public void release() {
            // With no session, only the workspace holder and launcher need closing.
            Closeables.closeAll(workspaceHolder, launcher);
        }

        public WorkerCommunicator getCommunicator() {
            return communicator;
        }
    }

    /**
     * Accepts the first partition, JDWP traffic, session close and shutdown. Executing a partition
     * moves it to RUNNING_TESTS.
     */
    private record OpenedState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator,
                               SevereErrorReporter shutdownHandler, WorkspaceHolder workspaceHolder,
                               TestWorkerSession sessionHandler)
        implements ForwardingState, ClosableSessionState, CommunicatingState, ExecutingState {

        @Override
        public String getDisplayName() {
            return "SESSION_OPENED";
        }

        @Override
        public WorkerState getNextState() {
            return new RunningState(context, launcher, communicator, shutdownHandler, workspaceHolder, sessionHandler);
        }

        @Override
        public void release() {
            // Session resources are listed first, then the workspace, then the launcher.
            Closeables.closeAll(sessionHandler::closeResources, workspaceHolder, launcher);
        }

        public WorkerContext getContext() {
            return context;
        }

        public TestLauncher getLauncher() {
            return launcher;
        }

        public WorkerCommunicator getCommunicator() {
            return communicator;
        }

        public SevereErrorReporter getShutdownHandler() {
            return shutdownHandler;
        }

        public WorkspaceHolder getWorkspaceHolder() {
            return workspaceHolder;
        }

        public TestWorkerSession getSessionHandler() {
            return sessionHandler;
        }
    }

    /**
     * Differs from OpenedState only in its name and in staying put when more partitions arrive.
     */
    private record RunningState(WorkerContext context, TestLauncher launcher, WorkerCommunicator communicator,
                                SevereErrorReporter shutdownHandler, WorkspaceHolder workspaceHolder,
                                TestWorkerSession sessionHandler)
        implements ForwardingState, ClosableSessionState, CommunicatingState, ExecutingState {

        @Override
        public String getDisplayName() {
            return "RUNNING_TESTS";
        }

        @Override
        public WorkerState getNextState() {
            return this;
        }

        @Override
        public void release() {
            Closeables.closeAll(sessionHandler::closeResources, workspaceHolder, launcher);
        }

        public WorkerContext getContext() {
            return context;
        }

        public TestLauncher getLauncher() {
            return launcher;
        }

        public WorkerCommunicator getCommunicator() {
            return communicator;
        }

        public SevereErrorReporter getShutdownHandler() {
            return shutdownHandler;
        }

        public WorkspaceHolder getWorkspaceHolder() {
            return workspaceHolder;
        }

        public TestWorkerSession getSessionHandler() {
            return sessionHandler;
        }
    }

    /**
     * Holds at most one workspace. Each method reads the volatile field once into a local, so its
     * check and its use see the same value.
     */
    private static final class WorkspaceHolder implements AutoCloseable {
        @Nullable
        private volatile Workspace workspace;
        private final WorkerCommunicator communicator;

        private WorkspaceHolder(WorkerCommunicator communicator) {
            this.communicator = communicator;
        }

        private void releaseIf(Predicate<Workspace> condition) {
            Workspace currentWorkspace = this.workspace;
            if (currentWorkspace != null && condition.test(currentWorkspace)) {
                deleteWorkspace(currentWorkspace);
                this.workspace = null;
            }
        }

        private Workspace getOrCreateWorkspace(WorkspaceOptions workspaceOptions) {
            Workspace currentWorkspace = workspace;
            Workspace effectiveWorkspace;
            if (currentWorkspace == null) {
                effectiveWorkspace = null;
            } else if (currentWorkspace.matches(workspaceOptions)) {
                effectiveWorkspace = currentWorkspace;
            } else {
                // The old directory is deleted before a new one is created. A deletion failure is
                // only logged, so creation still goes ahead.
                deleteWorkspace(currentWorkspace);
                effectiveWorkspace = null;
            }

            Workspace workspace = effectiveWorkspace;
            if (workspace == null) {
                workspace = new Workspace(createWorkspaceDir(), workspaceOptions);
                this.workspace = workspace;
            }
            return workspace;
        }

        private void deleteWorkspace(Workspace workspace) {
            try {
                communicator.reportProgress(() -> "Deleting workspace");
                LOGGER.debug("Deleting temporary workspace in {}", workspace.getDirectory());
                // Any exception is caught and logged, so a failed delete does not stop session
                // closing or workspace replacement.
                workspace.delete();
            } catch (Exception e) {
                LOGGER.warn("Failed to delete workspace", e);
            }
        }

        private static Path createWorkspaceDir() {
            try {
                // An IOException is wrapped as unchecked and propagates out of openSession.
                return Files.createTempDirectory("test-distribution");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void close() {
            // The always-true predicate deletes whatever workspace is held, whether or not it is
            // in use.
            releaseIf(workspace -> true);
        }
    }

    private record WorkerCommunicator(WorkerContext context) {
        void sendShutdownRequest(String reason) {
            sendMessage(ForkRejected.create(reason));
        }

        void sendMessage(TestMessage message) {
            LOGGER.debug("Sending message {}", message);
            MessageCodec codec = WorkerTypeRegistry.getRegistry();
            // Messages are encoded through the same registry that decodes incoming bytes in
            // handle.
            context.getBuildCommunicator().sendMessage(codec.encode(message));
        }

        void reportWaiting() {
            reportProgress(() -> "Waiting for test execution requests");
        }

        void reportProgress(Supplier<String> workerProgressMessage) {
            context.getProgressListener().onWorkerProgress(workerProgressMessage);
        }

        void reportResult(ProtocolMessage command, @Nullable TestWorkerSession.WorkerOutcome value, @Nullable Throwable exception) {
            // A non-null outcome is logged. If it has a response, that response is sent and the
            // worker reports that it is waiting again. A null outcome, which a failed future
            // gives, logs an error with the exception.
            if (value != null) {
                value.log(LOGGER);
                value.getResponse().ifPresent(response -> {
                    sendMessage(response);
                    reportWaiting();
                });
            } else {
                LOGGER.error("Error while processing {}", truncateForLog(command.toString()), exception);
            }
        }

        private static String truncateForLog(String rawMessage) {
            int maxLength = 15 * 1000;
            // With a limit of 15000, a 20000-character text keeps its first 14999 characters plus
            // the ellipsis, 15000 in total. A text of exactly 15000 characters is kept whole.
            return rawMessage.length() > maxLength ? rawMessage.substring(0, maxLength - 1) + "…" : rawMessage;
        }
    }
}
