/*
 * Protocol message that opens a session. It bundles the session id with the workspace setup
 * (roots, required files, resource paths and output paths) and the options for forking the test
 * JVM.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.SessionId;

import org.immutables.value.Value;

@Value.Immutable
public interface StartSessionCommand extends ProtocolMessage {
    Class<? extends StartSessionCommand> TYPE = ImmutableStartSessionCommand.class;

    static StartSessionCommand create(SessionId sessionId, WorkspaceOptions workspaceOptions, ForkOptions forkOptions) {
        return ImmutableStartSessionCommand.of(sessionId, workspaceOptions, forkOptions);
    }

    SessionId getSessionId();

    WorkspaceOptions getWorkspaceOptions();

    ForkOptions getForkOptions();
}
