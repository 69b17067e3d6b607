/*
 * Tracks the tests that are currently running as nodes keyed by test ID. Each start is reported to
 * the progress listener as the chain of technical names from the root down to that test. A started
 * test's parent must already be registered. Finishing removes only that test's entry.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.launch.TestEventListener;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestId;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestInfo;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestStartedEvent;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.nullability.Nullable;

import java.util.HashMap;
import java.util.Map;

class ProgressReporter implements TestEventListener {
    private final Map<TestId, TestNode> testNodes = new HashMap<>();
    private final WorkerProgressListener progressListener;

    ProgressReporter(WorkerProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onStarted(TestStartedEvent event) {
        TestInfo info = event.getTestInfo();
        TestNode node;
        if (info.getParentId() == null) {
            node = TestNode.root(info);
        } else {
            // The parent must have started and not yet finished. If it is missing, get returns
            // null and the call to child throws a NullPointerException.
            node = testNodes.get(info.getParentId()).child(info);
        }
        testNodes.put(event.getTestId(), node);
        // The message is passed as a supplier, so the text is built only if the listener asks for
        // it.
        progressListener.onWorkerProgress(() -> "Executing " + node);
    }

    @Override
    public void onFinished(TestResultEvent event) {
        // Children hold their parent node directly rather than its ID. Removing a parent's entry
        // therefore leaves running children able to print their full path.
        testNodes.remove(event.getTestId());
    }

    /**
     * An immutable node linked to its parent. A root "Suite" with child "test1" prints as "Suite >
     * test1".
     */
    private record TestNode(@Nullable TestNode parent, String name) {
        private static TestNode root(TestInfo root) {
            return new TestNode(null, root.getTechnicalName());
        }

        private TestNode child(TestInfo child) {
            return new TestNode(this, child.getTechnicalName());
        }

        @Override
        public String toString() {
            if (parent == null) {
                return name;
            } else {
                // Roots return their name directly. Deeper nodes build the whole chain in one
                // builder.
                return appendTo(new StringBuilder()).toString();
            }
        }

        private StringBuilder appendTo(StringBuilder builder) {
            if (parent != null) {
                // The parent chain is appended first, so the text reads from the root to this
                // node.
                parent.appendTo(builder)
                    .append(" > ");
            }
            builder.append(name);
            return builder;
        }
    }
}
