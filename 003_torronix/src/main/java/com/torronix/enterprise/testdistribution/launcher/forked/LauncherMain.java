/*
 * Drives one forked test JVM: main connects to the worker and loops over commands, and each
 * ExecuteTestsCommand becomes a JUnit Platform discovery request run with a ResultListener. The
 * listener sends started and result events and tracks the running leaf test in currentTest. The
 * capture streams installed around each run read currentTest to route console text. Every outgoing
 * message passes through the synchronized send, since listener callbacks and console writes may
 * come from different threads.
 */
package com.torronix.enterprise.testdistribution.launcher.forked;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AssertionValue;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage.ConsoleStream;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ExecuteTestsCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ShutdownCommand;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure2;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestInfo;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestOutputMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResult;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestSelectionCriteria;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.serialization.ProtocolFactory;
import com.torronix.nullability.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.Filter;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.discovery.ClassNameFilter;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.EngineFilter;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.TagFilter;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.opentest4j.AssertionFailedError;
import org.opentest4j.FileInfo;
import org.opentest4j.ValueWrapper;

/**
 * The test runner in the forked test JVM. It connects back to the worker at the loopback port
 * given as its argument, runs the tests of each ExecuteTestsCommand on the JUnit Platform, sends
 * their events and output, ends each partition with AllTestsCompleted or TestFailure, and exits on
 * ShutdownCommand.
 */
public final class LauncherMain {
    /**
     * The one writer for the socket, used only through send.
     */
    private final MessageCodec.MessageWriter<TestMessage2> writer;
    /**
     * The test whose output is captured, or null between tests. The listener writes it and the
     * capture streams read it on whatever thread prints, hence volatile.
     */
    @Nullable
    private volatile TestId currentTest;

    private LauncherMain(MessageCodec.MessageWriter<TestMessage2> writer) {
        this.writer = writer;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the worker's port on the loopback address; the socket is closed when the loop
        // ends or throws.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]))) {
            MessageCodec<TestMessage2> codec = ProtocolFactory.create();
            MessageCodec.MessageReader<TestMessage2> reader = codec.openReader(socket.getInputStream());
            LauncherMain launcher = new LauncherMain(codec.openWriter(socket.getOutputStream()));
            TestMessage2 message;
            // Every message before ShutdownCommand is cast to ExecuteTestsCommand, so any other
            // type ends main with a ClassCastException; commands run one at a time on this thread.
            while (!((message = reader.read()) instanceof ShutdownCommand)) {
                launcher.execute((ExecuteTestsCommand) message);
            }
        }
        // Exits once the socket is closed, so threads that tests left running don't keep the JVM
        // alive.
        System.exit(0);
    }

    /**
     * One write at a time, so messages from concurrent threads never interleave on the socket.
     */
    private synchronized void send(TestMessage2 message) {
        writer.write(message);
    }

    private void execute(ExecuteTestsCommand command) {
        // capturing receives System.out as it is before replace runs. The value replace returns is
        // kept and put back in finally, so each command starts from and returns to the same
        // streams.
        PrintStream out = ConsoleStream.STD_OUT.replace(capturing(ConsoleStream.STD_OUT, System.out));
        PrintStream err = ConsoleStream.STD_ERR.replace(capturing(ConsoleStream.STD_ERR, System.err));
        try {
            ResultListener listener = new ResultListener();
            LauncherFactory.create().execute(request(command), listener);
            // retries is always 0 here; passed is false once any test or container finished with a
            // status other than SUCCESSFUL.
            send(AllTestsCompleted.create(listener.passed, 0));
        } catch (RuntimeException | LinkageError e) {
            send(TestFailure.recoverableFailure(FailureDetails.from(e)));
        } finally {
            // Flushed before the saved streams go back, so no partial last line stays in a stream
            // that is about to be swapped out.
            System.out.flush();
            System.err.flush();
            ConsoleStream.STD_OUT.replace(out);
            ConsoleStream.STD_ERR.replace(err);
        }
    }

    private static LauncherDiscoveryRequest request(ExecuteTestsCommand command) {
        TestSelectionCriteria criteria = command.getCriteria();
        // Each named class becomes one class selector; the filters below narrow what JUnit
        // discovers in those classes.
        List<DiscoverySelector> selectors = command.getTestClasses().stream().map(DiscoverySelectors::selectClass).collect(Collectors.toList());
        List<Filter<?>> filters = new ArrayList<>();
        // Build-script and command-line include patterns are merged; the LinkedHashSet drops
        // duplicates and keeps first-seen order.
        Set<String> includes = new LinkedHashSet<>(criteria.getGradleStyleIncludes());
        includes.addAll(criteria.getGradleStyleCommandLineIncludes());
        // Each criterion adds a filter only when it has entries, so an empty list leaves that
        // dimension unrestricted.
        if (!includes.isEmpty()) {
            filters.add(ClassNameFilter.includeClassNamePatterns(toRegex(includes)));
        }
        if (!criteria.getGradleStyleExcludes().isEmpty()) {
            filters.add(ClassNameFilter.excludeClassNamePatterns(toRegex(criteria.getGradleStyleExcludes())));
        }
        if (!criteria.getIncludeTags().isEmpty()) {
            filters.add(TagFilter.includeTags(List.copyOf(criteria.getIncludeTags())));
        }
        if (!criteria.getExcludeTags().isEmpty()) {
            filters.add(TagFilter.excludeTags(List.copyOf(criteria.getExcludeTags())));
        }
        if (!criteria.getIncludeEngines().isEmpty()) {
            filters.add(EngineFilter.includeEngines(List.copyOf(criteria.getIncludeEngines())));
        }
        if (!criteria.getExcludeEngines().isEmpty()) {
            filters.add(EngineFilter.excludeEngines(List.copyOf(criteria.getExcludeEngines())));
        }
        return LauncherDiscoveryRequestBuilder.request().selectors(selectors).filters(filters.toArray(new Filter<?>[0])).build();
    }

    /**
     * A pattern such as {@code *.FooTest} or {@code com.acme.*}: {@code *} stands for any text.
     */
    private static String[] toRegex(Set<String> patterns) {
        // Pattern.quote wraps the text in \Q...\E. Each * becomes \E.*\Q, which closes the
        // literal, inserts .* and reopens it. Example: *.FooTest becomes \Q\E.*\Q.FooTest\E, which
        // matches com.acme.FooTest.
        return patterns.stream()
            .map(pattern -> Pattern.quote(pattern).replace("*", "\\E.*\\Q"))
            .toArray(String[]::new);
    }

    /**
     * Each whole line, or text flushed at a test's end, written while a test runs goes to the worker
     * as that test's output; other lines go to the JVM's own stream.
     */
    private PrintStream capturing(ConsoleStream stream, PrintStream original) {
        // Captured bytes are decoded with the wrapped stream's charset, the same one the
        // PrintStream uses to encode them.
        Charset charset = original.charset();
        return new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Only write(int) is overridden; OutputStream's bulk write loops over it, so every
            // byte passes the newline check.
            @Override
            public synchronized void write(int b) {
                line.write(b);
                // A newline completes a line, which is sent with its newline. Example: a test
                // printing "a\nb" sends "a\n" at once, while "b" waits for a flush.
                if (b == '\n') {
                    flush();
                }
            }

            @Override
            public synchronized void flush() {
                // An empty buffer sends nothing, so the flushes at a test's end don't produce
                // empty output messages.
                if (line.size() == 0) {
                    return;
                }
                // currentTest is read once, so a whole line goes either to one test or to the
                // original stream.
                TestId test = currentTest;
                if (test == null) {
                    original.write(line.toByteArray(), 0, line.size());
                } else {
                    send(TestOutputMessage.create(test, stream, line.toString(charset)));
                }
                line.reset();
            }
        }, false, charset);
    }

    private final class ResultListener implements TestExecutionListener {
        /**
         * Starts true and only ever turns false; skipped tests leave it unchanged.
         */
        boolean passed = true;

        @Override
        public void executionStarted(TestIdentifier test) {
            TestId id = TestId.create(test.getUniqueId());
            // Only leaf tests become currentTest; containers don't, so output written outside a
            // running test stays on the JVM's own streams.
            if (test.isTest()) {
                currentTest = id;
            }
            // A started event goes out for every node, containers included, with the id of the
            // thread that started it.
            send(TestStartedEvent.create(Instant.now(), id, info(test), Thread.currentThread().threadId()));
        }

        @Override
        public void executionSkipped(TestIdentifier test, String reason) {
            send(TestResultEvent.create(Instant.now(), TestId.create(test.getUniqueId()), TestResult.create(TestResult.Status.SKIPPED, null)));
        }

        @Override
        public void executionFinished(TestIdentifier test, TestExecutionResult result) {
            if (test.isTest()) {
                // Flushed before currentTest is cleared, so text the test wrote without a final
                // newline is still sent as that test's output.
                System.out.flush();
                System.err.flush();
                currentTest = null;
            }
            // Maps JUnit's status by constant name; this needs TestResult.Status to have matching
            // names.
            TestResult.Status status = TestResult.Status.valueOf(result.getStatus().name());
            if (status != TestResult.Status.SUCCESSFUL) {
                passed = false;
            }
            FailureDetails failure = result.getThrowable().map(LauncherMain::failure).orElse(null);
            send(TestResultEvent.create(Instant.now(), TestId.create(test.getUniqueId()), TestResult.create(status, failure)));
        }
    }

    private static TestInfo info(TestIdentifier test) {
        // No parent means an engine root. Otherwise a leaf test is TEST, a node with a class
        // source is CLASS, and anything else is OTHER.
        TestInfo.TestKind kind = test.getParentId().isEmpty() ? TestInfo.TestKind.ENGINE
            : test.isTest() ? TestInfo.TestKind.TEST
            : test.getSource().filter(ClassSource.class::isInstance).isPresent() ? TestInfo.TestKind.CLASS
            : TestInfo.TestKind.OTHER;
        // Gives the class name for a class source and the method name for a method source. Any
        // other source maps to null, which empties the Optional, so the display name is used, as
        // it is when there is no source.
        String technicalName = test.getSource()
            .map(source -> source instanceof ClassSource classSource ? classSource.getClassName()
                : source instanceof MethodSource methodSource ? methodSource.getMethodName() : null)
            .orElse(test.getDisplayName());
        return TestInfo.create(kind, technicalName, test.getDisplayName(), test.getParentId().map(TestId::create).orElse(null));
    }

    /**
     * An assertion's expected and actual values go along; a file comparison keeps the file's path.
     */
    private static FailureDetails failure(Throwable throwable) {
        // Only AssertionFailedError and its subclasses take this branch; a plain AssertionError,
        // such as one from the assert keyword, falls through to FailureDetails.from.
        if (throwable instanceof AssertionFailedError assertion) {
            return FailureDetails.create(TestFailure2.from(throwable), null,
                value(assertion.getExpected()), value(assertion.getActual()), Collections.emptyList());
        }
        return FailureDetails.from(throwable);
    }

    @Nullable
    private static AssertionValue value(@Nullable ValueWrapper wrapper) {
        // A null wrapper, where the assertion carried no such value, gives null. A FileInfo value
        // adds its path; otherwise only the string form is kept.
        if (wrapper == null) {
            return null;
        }
        return AssertionValue.create(wrapper.getStringRepresentation(),
            wrapper.getValue() instanceof FileInfo file ? AssertionValue.FileValue.create(file.getPath()) : null);
    }
}
