/*
 * Protocol message that wraps one failure. create hands it to the value factory, and the message
 * is defined by that failure alone, with no session data of its own.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;

import org.immutables.value.Value;

/**
 * Carries the FailureDetails that ended a session.
 */
@Value.Immutable
public interface SessionFailed extends ProtocolMessage {
    Class<? extends SessionFailed> TYPE = ImmutableSessionFailed.class;

    static SessionFailed create(FailureDetails failure) {
        return ImmutableSessionFailed.of(failure);
    }

    FailureDetails getFailure();
}
