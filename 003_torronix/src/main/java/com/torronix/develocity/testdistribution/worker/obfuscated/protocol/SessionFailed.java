package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure2;

import org.immutables.value.Value;

/**
 * Carries the TestFailure2 that ended a session.
 */
@Value.Immutable
public interface SessionFailed extends ProtocolMessage {
    Class<? extends SessionFailed> TYPE = ImmutableSessionFailed.class;

    static SessionFailed create(TestFailure2 failure) {
        return ImmutableSessionFailed.of(failure);
    }

    TestFailure2 getFailure();
}
