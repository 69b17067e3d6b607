package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestFailure2;

import org.immutables.value.Value;

/**
 * A protocol message that carries one TestFailure2 and nothing else.
 */
@Value.Immutable
public interface ProcessFailed extends ProtocolMessage {
    Class<? extends ProcessFailed> TYPE = ImmutableProcessFailed.class;

    static ProcessFailed create(TestFailure2 failure) {
        return ImmutableProcessFailed.of(failure);
    }

    TestFailure2 getFailure();
}
