/*
 * Builds the MessageCodec for TestMessage2 traffic by registering, in a fixed sequence, the types
 * named by UnmodifiableSerializer.types(), then the value types that messages carry, then the
 * message types. instance() hands out one codec built when the class loads, and create() builds a
 * fresh codec on each call; LauncherMain uses create() in the test JVM.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.serialization;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.ContentHash;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.MessageCodec;
import com.torronix.develocity.testdistribution.worker.obfuscated.codec.UnmodifiableSerializer;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AssertionValue;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.ConsoleMessageValue;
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
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TrimmedStackTraceValue;

/**
 * The codec of the messages between the worker and its test JVM, and the base of the worker's
 * registry. Both peers build it from this one list, so its order is the wire format.
 */
public final class ProtocolFactory {
    /**
     * Built during class initialization, so an exception in create() surfaces as an
     * ExceptionInInitializerError on first use of this class.
     */
    private static final MessageCodec<TestMessage2> INSTANCE = create();

    private ProtocolFactory() {
    }

    public static MessageCodec<TestMessage2> instance() {
        return INSTANCE;
    }

    /**
     * Field types of the messages are listed among the value types, down to the enums
     * TestInfo.TestKind and TestResult.Status and the TestFailure2.Optional wrapper. Because the
     * peers depend on this sequence, a change here has to reach the worker and the test JVM
     * together. A peer built from a different list would read the messages differently.
     */
    public static MessageCodec<TestMessage2> create() {
        return MessageCodec.builder(TestMessage2.class)
            .registerValueTypes(UnmodifiableSerializer.types())
            .registerValueTypes(
                ContentHash.class,
                TestId.TYPE,
                TestInfo.TYPE,
                TestInfo.TestKind.class,
                TestResult.TYPE,
                TestResult.Status.class,
                FailureDetails.TYPE,
                TestFailure2.TYPE,
                TestFailure2.Optional.class,
                TrimmedStackTraceValue.TYPE,
                AssertionValue.TYPE,
                AssertionValue.FileValue.TYPE,
                TestSelectionCriteria.TYPE)
            .registerMessageTypes(
                ExecuteTestsCommand.TYPE,
                ShutdownCommand.TYPE,
                TestStartedEvent.TYPE,
                TestOutputMessage.TYPE,
                TestResultEvent.TYPE,
                ConsoleMessageValue.TYPE,
                AllTestsCompleted.TYPE,
                TestFailure.TYPE)
            .build();
    }
}
