/*
 * Writes bytes to a destination that subclasses open through openStream; writeFrom copies an input
 * stream into a newly opened stream, closes only that output and not the input, and returns the
 * byte count.
 */
package com.torronix.develocity.agent.sbt.internal.dep.com.google.common.io;

import com.torronix.develocity.agent.sbt.internal.dep.com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ByteSink {

    protected ByteSink() {
    }

    public abstract OutputStream openStream() throws IOException;

    public long writeFrom(InputStream input) throws IOException {
        Preconditions.checkNotNull(input);

        Closer closer = Closer.create();
        try {
            OutputStream out = closer.register(openStream());
            long written = ByteStreams.copy(input, out);
            out.flush();
            return written;
        } catch (Throwable e) {
            // Closer keeps this failure as the primary exception over any error from closing.
            throw closer.rethrow(e);
        } finally {
            closer.close();
        }
    }
}
