/*
 * Protocol message with no fields, declared as an Immutables singleton, so create() hands back one
 * shared instance and every such command compares equal.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable(singleton = true)
public interface CloseSessionRemotelyCommand extends ProtocolMessage {
    Class<? extends CloseSessionRemotelyCommand> TYPE = ImmutableCloseSessionRemotelyCommand.class;

    static CloseSessionRemotelyCommand create() {
        return ImmutableCloseSessionRemotelyCommand.of();
    }
}
