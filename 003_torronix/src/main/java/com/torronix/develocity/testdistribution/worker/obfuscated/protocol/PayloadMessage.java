/*
 * Protocol message that wraps one JdwpPayload, so that payload data travels as a ProtocolMessage
 * like the other commands.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.codec.JdwpPayload;

import org.immutables.value.Value;

@Value.Immutable
public interface PayloadMessage extends ProtocolMessage {
    Class<? extends PayloadMessage> TYPE = ImmutablePayloadMessage.class;

    static PayloadMessage create(JdwpPayload payload) {
        return ImmutablePayloadMessage.of(payload);
    }

    JdwpPayload getPayload();
}
