/*
 * Checks how ResultCollector reads a sequence of messages: test events are forwarded to the
 * listener in order until a terminal message, which becomes the result, and a message of any other
 * kind is refused. The listener records each callback into one list, so the tests can compare both
 * order and identity.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessage.ConsoleStream;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessageValue;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestInfo;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestOutputMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResult;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResultCollectorTest {
    /**
     * Shared by all callbacks, so it holds the forwarded events in the order they arrived.
     */
    final List<Object> events = new ArrayList<>();
    final TestEventListener listener = new TestEventListener() {
        @Override
        public void onStarted(TestStartedEvent event) {
            events.add(event);
        }

        @Override
        public void onOutput(TestOutputMessage event) {
            events.add(event);
        }

        @Override
        public void onFinished(TestResultEvent event) {
            events.add(event);
        }
    };

    ExecutionResult collect(TestMessage2... messages) {
        Iterator<TestMessage2> iterator = List.of(messages).iterator();
        // iterator::next serves as the message source, so a collector that read past the last
        // message would fail with NoSuchElementException instead of blocking.
        return new ResultCollector(listener).readResult(iterator::next);
    }

    @Test
    void forwardsTestEventsUntilTheLastMessage() {
        TestId id = TestId.create("[engine:e]");
        TestMessage2 started = TestStartedEvent.create(Instant.EPOCH, id, TestInfo.create(TestInfo.TestKind.ENGINE, "e", "e", null), 1);
        TestMessage2 output = TestOutputMessage.create(id, ConsoleStream.STD_OUT, "line");
        TestMessage2 finished = TestResultEvent.create(Instant.EPOCH, id, TestResult.create(TestResult.Status.SUCCESSFUL, null));
        AllTestsCompleted completed = AllTestsCompleted.create(true, 0);
        // assertSame demands that the very AllTestsCompleted instance read is returned, not a
        // copy.
        assertSame(completed, collect(started, output, finished, completed).completed());
        // The terminal message is absent from the list: only the three test events reach the
        // listener.
        assertEquals(List.of(started, output, finished), events);

        FailureDetails failure = FailureDetails.from(new IllegalStateException("broken"));
        // A recoverable TestFailure also ends reading, and its details come back as the result's
        // failure.
        assertSame(failure, collect(started, TestFailure.recoverableFailure(failure)).failure());
    }

    @Test
    void rejectsOtherMessages() {
        // A plain console message is neither a test event nor terminal, so reading fails with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> collect(ConsoleMessageValue.create(ConsoleStream.STD_ERR, "line")));
    }
}
