/*
 * Protocol message that carries a single failure description. Two messages are equal when their
 * failures are equal, and a null failure is rejected with NullPointerException.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;

import org.immutables.value.Value;

@Value.Immutable
public interface CloseSessionRemotelyFailed extends ProtocolMessage {
    Class<? extends CloseSessionRemotelyFailed> TYPE = ImmutableCloseSessionRemotelyFailed.class;

    static CloseSessionRemotelyFailed create(FailureDetails failure) {
        return ImmutableCloseSessionRemotelyFailed.of(failure);
    }

    FailureDetails getFailure();
}
