/*
 * Immutable failure report sent as a protocol message. create passes the failure straight to the
 * value factory, and the message's value is defined by that failure alone.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;

import org.immutables.value.Value;

/**
 * A protocol message that carries one FailureDetails and nothing else.
 */
@Value.Immutable
public interface ProcessFailed extends ProtocolMessage {
    Class<? extends ProcessFailed> TYPE = ImmutableProcessFailed.class;

    static ProcessFailed create(FailureDetails failure) {
        return ImmutableProcessFailed.of(failure);
    }

    FailureDetails getFailure();
}
