/*
 * Protocol message reporting that a fork was refused, with the reason given as text.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable
public interface ForkRejected extends ProtocolMessage {
    Class<? extends ForkRejected> TYPE = ImmutableForkRejected.class;

    static ForkRejected create(String reason) {
        return ImmutableForkRejected.of(reason);
    }

    String getReason();
}
