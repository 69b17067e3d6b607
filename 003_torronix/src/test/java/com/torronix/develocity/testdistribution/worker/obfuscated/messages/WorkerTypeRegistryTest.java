/*
 * Round-trips one instance of each listed message type through the registry's codec and expects an
 * equal value back, one parameterized case per message. messages fills nested parts with
 * non-default content, such as workspace and fork options, failure details with chained causes,
 * assertion values and a list of further failures. A field the codec dropped or misread would then
 * show up as inequality.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.ContentHash;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.JdwpPayload;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.protocol.*;
import com.torronix.develocity.testdistribution.worker.obfuscated.registry.WorkerTypeRegistry;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class WorkerTypeRegistryTest {

    /**
     * Optional parts appear both set and unset: a file and a directory entry, two charsets, and
     * one assertion value with a file value and one with null.
     */
    static Stream<TestMessage2> messages() {
        ClientPath a = ClientPath.create("/c/r/a", "a", "r");
        ClientPath b = ClientPath.create("/c/r/b", "b", "r");
        // The nested output below refers to this one as its parent, so the codec must keep a link
        // between two entries of the same list.
        DeclaredOutputPath out = DeclaredOutputPath.root(a, true);
        WorkspaceOptions workspace = WorkspaceOptions.create(
            List.of(WorkspaceRoot.create("r", "/c/r"), WorkspaceRoot.create("s", "/c/s")),
            List.of(RequiredFile.create(a, false, ContentHash.of("01")), RequiredFile.create(b, true, ContentHash.of("02"))),
            List.of(ProcessedResourcePath.create("/c/r/a", StandardCharsets.UTF_8), ProcessedResourcePath.create("/c/r/b", StandardCharsets.ISO_8859_1)),
            List.of(out, DeclaredOutputPath.nested(b, false, out, "b")));
        // JVM args go through RemoteJvmArgs.parse, so the parsed form, not the raw strings, must
        // survive the round trip.
        ForkOptions fork = ForkOptions.create("/c/r", List.of("/c/r/a", "/c/r/b"), List.of("/c/m1", "/c/m2"), JavaVersion2.create(21),
            RemoteJvmArgs.parse(List.of("-Xmx64m", "-ea", "-agentlib:jdwp=transport=dt_socket,suspend=y,address=5005")),
            Map.of("A", "1", "B", "2"), "#", Duration.ofSeconds(3));
        // The same two-element set fills all seven selection fields of the criteria.
        Set<String> two = Set.of("x", "y");
        FailureDetails failure = FailureDetails.create(
            TestFailure2.from(new IllegalStateException("outer", new RuntimeException("inner"))),
            TrimmedStackTrace.of("normal", "smart"),
            AssertionValue.create("expected", AssertionValue.FileValue.create("/c/r/e.txt")),
            AssertionValue.create("actual", null),
            List.of(FailureDetails.from(new AssertionError("one")), FailureDetails.from(new Error("two"))));
        TestId id = TestId.create("[engine:junit-jupiter]/[class:C]");
        // A random session id and Instant.now differ on each run, so equality has to hold for
        // arbitrary such values.
        return Stream.of(
            StartSessionCommand.create(SessionId.of(UUID.randomUUID()), workspace, fork),
            DisposeCommand.create(),
            SessionFailed.create(failure),
            ExecuteTestsPartition.create(2, ExecuteTestsCommand.create(List.of("C", "D"), TestSelectionCriteria.create(two, two, two, two, two, two, two))),
            ForkRejected.create("reason"),
            PayloadMessage.create(new JdwpPayload(new byte[] {0, 0, 0, 11, 0, 0, 0, 1, 0, 1, 1})),
            TestStartedEvent.create(Instant.now(), id, TestInfo.create(TestInfo.TestKind.CLASS, "C", "C", TestId.create("[engine:junit-jupiter]")), 1),
            TestOutputMessage.create(id, ConsoleMessage.ConsoleStream.STD_ERR, "line"),
            TestResultEvent.create(Instant.now(), id, TestResult.create(TestResult.Status.FAILED, failure)),
            ConsoleMessageValue.create(ConsoleMessage.ConsoleStream.STD_OUT, "line"),
            AllTestsCompleted.create(false, 2),
            TestFailure.unrecoverableFailure(failure));
    }

    @ParameterizedTest
    @MethodSource("messages")
    void decodesWhatItEncodes(TestMessage2 message) {
        MessageCodec<TestMessage2> codec = WorkerTypeRegistry.getRegistry();
        // Passing relies on each message type's equals comparing all the fields set above.
        assertEquals(message, codec.decode(codec.encode(message)));
    }
}
