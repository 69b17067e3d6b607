/*
 * Abstracts a request body as a known byte length plus a way to stream it out; fromBytes wraps a
 * byte array.
 */
package com.torronix.scan.agent.http;

import java.io.IOException;
import java.io.OutputStream;

public interface Payload {

    int length();

    void writeTo(OutputStream out) throws IOException;

    static Payload fromBytes(byte[] bytes) {
        return new ByteArrayPayload(bytes);
    }
}
