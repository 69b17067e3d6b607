/*
 * Protocol message with no fields, declared as an Immutables singleton, so create() returns the
 * one shared instance.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface ShutdownCommand extends ProtocolMessage {
    Class<? extends ShutdownCommand> TYPE = ImmutableShutdownCommand.class;

    static ShutdownCommand create() {
        return ImmutableShutdownCommand.of();
    }
}
