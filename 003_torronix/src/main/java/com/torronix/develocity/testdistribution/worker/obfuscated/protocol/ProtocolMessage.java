/*
 * Marker type that groups this protocol's messages under TestMessage.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.protocol;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestMessage;

public interface ProtocolMessage extends TestMessage {
}
