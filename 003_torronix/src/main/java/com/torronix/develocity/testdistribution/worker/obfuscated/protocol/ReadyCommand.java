/*
 * Protocol message with no fields, declared as an Immutables singleton; create() returns the
 * shared instance.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface ReadyCommand extends ProtocolMessage {
    Class<? extends ReadyCommand> TYPE = ImmutableReadyCommand.class;

    static ReadyCommand create() {
        return ImmutableReadyCommand.of();
    }
}
