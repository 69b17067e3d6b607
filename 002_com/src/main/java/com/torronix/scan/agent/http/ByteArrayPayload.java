/*
 * Wraps a byte array as a Payload: its length is the array length, and writing sends the whole
 * array in one call.
 */
package com.torronix.scan.agent.http;

import java.io.IOException;
import java.io.OutputStream;

final class ByteArrayPayload implements Payload {

    private final byte[] bytes;

    ByteArrayPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int length() {
        return bytes.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }
}
