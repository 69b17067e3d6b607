/*
 * Reads messages from a forked test JVM and passes started, output and finished events to one
 * listener, in the order received. The first message that is not such an event ends the loop and
 * decides the result. A TestFailure becomes a failed result with its failure details and
 * AllTestsCompleted becomes a completed result. Any other message, null included, throws
 * IllegalArgumentException.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage2;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestOutputMessage;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;

class ResultCollector {
    private final TestEventListener listener;

    ResultCollector(TestEventListener listener) {
        this.listener = listener;
    }

    ExecutionResult readResult(MessageCodec.MessageReader<? extends TestMessage2> resultReader) {
        TestMessage2 message;
        // Forwards test events until a terminal message arrives.
        while (true) {
            // Exceptions from read or from the listener leave the loop without being caught, so no
            // result is returned.
            message = resultReader.read();
            if (message instanceof TestStartedEvent) {
                listener.onStarted((TestStartedEvent) message);
            } else if (message instanceof TestOutputMessage) {
                listener.onOutput((TestOutputMessage) message);
            } else if (message instanceof TestResultEvent) {
                listener.onFinished((TestResultEvent) message);
            } else {
                break;
            }
        }

        if (message instanceof TestFailure) {
            return ExecutionResult.ofFailed(((TestFailure) message).getFailure());
        } else if (message instanceof AllTestsCompleted) {
            return ExecutionResult.ofCompleted((AllTestsCompleted) message);
        } else {
            throw new IllegalArgumentException("Unknown message " + message);
        }
    }
}
