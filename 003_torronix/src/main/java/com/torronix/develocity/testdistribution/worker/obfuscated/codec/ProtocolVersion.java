/*
 * Wire protocol versions: KryoMessageCodec reports V2, and V1 is deprecated.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.codec;

public enum ProtocolVersion {
    @Deprecated
    V1,
    V2,
}
