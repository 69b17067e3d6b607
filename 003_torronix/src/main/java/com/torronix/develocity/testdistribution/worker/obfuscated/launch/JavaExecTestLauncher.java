/*
 * Runs tests in a forked JVM and talks to it over a socket. launch puts the session ID into the
 * JVM arguments and starts a LauncherSession. The session forks the process, waits for it to
 * connect back, and opens a message writer and reader on that socket. execute sends one
 * ExecuteTestsCommand and lets ResultCollector forward events until a terminal message arrives.
 * Every line the JVM prints goes both to the output listener and to an OutputBuffer for its
 * stream, whose kept tail is appended to failure messages. A failure in start or execute closes
 * the session before it is rethrown.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.lang.FailureMapper;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessageValue;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ExecuteTestsCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.SessionId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ShutdownCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.serialization.ProtocolFactory;
import com.torronix.enterprise.testdistribution.launcher.javaexec.ExecException;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaForkOptions;
import com.torronix.enterprise.testdistribution.launcher.javaexec.JavaExecLauncher;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class JavaExecTestLauncher implements TestLauncher {

    /**
     * Every session created here shares this one launcher, and closing this object closes it.
     */
    private final JavaExecLauncher launcher = new JavaExecLauncher();

    @Override
    public void close() {
        launcher.close();
    }

    @Override
    public Session launch(SessionId sessionId, JavaForkOptions forkOptions, OutputListener outputListener, ProcessListener processListener) throws InterruptedException {
        // Every occurrence of the placeholder inside each JVM argument is replaced by the session
        // ID's string form.
        JavaForkOptions updatedForkOptions = forkOptions.withJvmArgs(ArgReplacer.replacePlaceholder(forkOptions.getJvmArgs(), forkOptions.getSessionIdPlaceholder(), sessionId.toString()));
        LauncherSession session = new LauncherSession(sessionId, processListener);
        session.start(updatedForkOptions, outputListener);
        return session;
    }

    private static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted clears the flag while testing it, so the interrupt becomes an
        // exception instead of being lost.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Both streams are put in up front, so outputBuffers.get never returns null for STD_OUT or
     * STD_ERR.
     */
    private static Map<ConsoleMessage.ConsoleStream, OutputBuffer> newOutputBuffers() {
        Map<ConsoleMessage.ConsoleStream, OutputBuffer> outputBuffers = new EnumMap<>(ConsoleMessage.ConsoleStream.class);
        outputBuffers.put(ConsoleMessage.ConsoleStream.STD_OUT, new OutputBuffer());
        outputBuffers.put(ConsoleMessage.ConsoleStream.STD_ERR, new OutputBuffer());
        return outputBuffers;
    }

    private static void forwardLine(OutputBuffer outputBuffer, ConsoleMessage.ConsoleStream consoleStream, String line, OutputListener outputListener) {
        outputBuffer.append(line);
        outputListener.onJvmOutput(ConsoleMessageValue.create(consoleStream, line));
    }

    private static String describeOutput(String outputKind, OutputBuffer outputBuffer) {
        // A stream that printed nothing, or whose lines were all dropped, adds no section at all.
        if (outputBuffer.isEmpty()) {
            return "";
        }

        int bufferedLineCount = outputBuffer.getLines().size();
        int totalLineCount = outputBuffer.getLineCount();
        // Example: after 1200 appended lines of which the buffer kept 300, the header reads "
        // (last 300 of 1200 lines)". When no line was dropped, the count is left out.
        String outputDescription = bufferedLineCount < totalLineCount
            ? String.format(" (last %d of %d lines)", bufferedLineCount, totalLineCount)
            : "";
        String lines = outputBuffer.getLines().stream().collect(Collectors.joining("    ", "    ", ""));
        return String.format("%n%s from JVM%s:%n%s", outputKind, outputDescription, lines);
    }

    static void throwIfInterrupted() throws InterruptedException {
        checkInterrupted();
    }

    class LauncherSession implements Session {

        private final Map<ConsoleMessage.ConsoleStream, OutputBuffer> outputBuffers = newOutputBuffers();
        private final SessionId sessionId;
        private final ProcessListener processListener;

        /**
         * start sets these four fields and close clears them together. A null forkedProcess is
         * what marks the session closed.
         */
        @Nullable
        private JavaExecLauncher.ForkedProcess forkedProcess;
        @Nullable
        private Socket socket;
        @Nullable
        private MessageCodec.MessageWriter<? super TestMessage2> commandWriter;
        @Nullable
        private MessageCodec.MessageReader<? extends TestMessage2> resultReader;

        LauncherSession(SessionId sessionId, ProcessListener processListener) {
            this.sessionId = sessionId;
            this.processListener = processListener;
        }

        void start(JavaForkOptions forkOptions, OutputListener outputListener) throws InterruptedException {
            throwIfInterrupted();
            try {
                // The line forwarder is given to fork, so output is buffered from the first line,
                // before the connection exists, and a JVM that dies during startup still has its
                // output in the failure message.
                forkedProcess = launcher.fork(
                    forkOptions.withJvmArgs(forkOptions.getJvmArgs()),
                    "com.torronix.enterprise.testdistribution.launcher.forked.LauncherMain",
                    (stream, line) -> forwardLine(outputBuffers.get(stream), stream, line, outputListener)
                );
                // onStart fires once fork returns and before the connection is awaited, so a
                // failure in awaitConnection still reaches onStop through abortWith and close.
                processListener.onStart();

                socket = forkedProcess.awaitConnection();
                MessageCodec protocol = ProtocolFactory.create();
                commandWriter = protocol.openWriter(socket.getOutputStream());
                resultReader = protocol.openReader(socket.getInputStream());
            } catch (ExecException | TimeoutException e) {
                // ExecException and TimeoutException are rebuilt with their own type through
                // wrapFailure, while the other errors become a plain RuntimeException. In both
                // cases abortWith closes the session first.
                throw abortWith(wrapFailure(e, RuntimeException::new, "Failed to fork test JVM"));
            } catch (IOException | RuntimeException e) {
                throw abortWith(new RuntimeException(buildFailureMessage("Failed to fork test JVM", e), e));
            }
        }

        @Override
        public ExecutionResult execute(ExecuteTestsCommand executeTestsCommand, TestEventListener listener) throws InterruptedException {
            try {
                // On a closed session this throws NullPointerException, which the RuntimeException
                // branch turns into a failure that carries the buffered output.
                return Objects.requireNonNull(forkedProcess, "Launcher session closed").run(() -> {
                    Objects.requireNonNull(commandWriter).write(executeTestsCommand);
                    return new ResultCollector(listener).readResult(Objects.requireNonNull(resultReader));
                });
            } catch (ExecException | TimeoutException e) {
                throw abortWith(wrapFailure(e, RuntimeException::new, "Failure during test execution"));
            } catch (IOException | RuntimeException e) {
                throw abortWith(new RuntimeException(buildFailureMessage("Failure during test execution", e), e));
            }
        }

        /**
         * Close errors other than ExecException are attached as suppressed to the original
         * failure, which is what the caller sees. An ExecException from close is dropped.
         */
        private RuntimeException abortWith(RuntimeException failure) {
            try {
                close();
            } catch (ExecException e) {
                // ignored
            } catch (Exception e) {
                failure.addSuppressed(e);
            }
            return failure;
        }

        @Override
        public void close() {
            // A second close returns at once, so abortWith followed by a caller's own close does
            // nothing extra.
            if (isClosed()) {
                return;
            }
            processListener.onStop();
            // try-with-resources closes the forked process on every path, including when no socket
            // connected, so a session that failed while awaiting the connection still closes the
            // process.
            try (JavaExecLauncher.ForkedProcess process = Objects.requireNonNull(forkedProcess)) {
                if (socket == null || !socket.isConnected()) {
                    return;
                }
                try {
                    // The shutdown command is sent before waiting for exit, and the socket is
                    // closed in finally even if the wait fails or is interrupted.
                    Objects.requireNonNull(commandWriter).write(ShutdownCommand.create());
                    process.waitForExit();
                } finally {
                    socket.close();
                }
            } catch (InterruptedException e) {
                /*
                 * This thread was asked to finish up and cannot block here anymore:
                 * - swallow the exception; not considering being interrupted as an error in client code like this
                 * - restore the thread interrupt state, so code further up the stack can deal with the interruption
                 */
                Thread.currentThread().interrupt();
            } catch (ExecException e) {
                throw wrapFailure(e, ExecException::new, "Failure closing session");
            } catch (Exception e) {
                throw new RuntimeException(buildFailureMessage("Failure closing session", e), e);
            } finally {
                // Clearing in finally leaves the session closed even when close throws.
                resultReader = null;
                commandWriter = null;
                socket = null;
                forkedProcess = null;
            }
        }

        public boolean isClosed() {
            return forkedProcess == null;
        }

        private <T extends Exception> T wrapFailure(Exception exception, BiFunction<String, Throwable, T> constructor, String message) {
            // The message function given to FailureMapper prefixes this description to the text it
            // receives, then adds the hint and the buffered output through buildFailureMessage.
            return FailureMapper.copyWith(exception, constructor, msg -> buildFailureMessage(String.format("%s: %s", message, msg), exception));
        }

        private String buildFailureMessage(String description, Throwable failure) {
            String stdOut = describeOutput("Standard output", outputBuffers.get(ConsoleMessage.ConsoleStream.STD_OUT));
            String stdErr = describeOutput("Standard error", outputBuffers.get(ConsoleMessage.ConsoleStream.STD_ERR));
            // The hint goes right after the description, and the output sections for both streams
            // follow it.
            String headline = description + TroubleshootingHints.troubleshootingHint(description, stdOut, stdErr, failure);
            return headline + stdOut + stdErr;
        }
    }

}
