/*
 * Protocol message with no fields, declared as an Immutables singleton; create() returns the
 * shared instance.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface StopCommand extends ProtocolMessage {
    Class<? extends StopCommand> TYPE = ImmutableStopCommand.class;

    static StopCommand create() {
        return ImmutableStopCommand.of();
    }
}
