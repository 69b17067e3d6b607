package com.torronix.develocity.testdistribution.worker.internal.dep.org.apache.commons.io.output;

import java.io.PrintStream;

/**
 * Print stream that does nothing.
 *
 */
public class NullPrintStream extends PrintStream {

    /**
     * The singleton instance.
     *
     */
    public static final NullPrintStream INSTANCE = new NullPrintStream();

    /**
     *
     * The singleton instance.
     *
     * @deprecated Use the {@link #INSTANCE} instance.
     */
    @Deprecated
    public static final NullPrintStream NULL_PRINT_STREAM = INSTANCE;

    /**
     * Constructs a no-op print stream instance.
     *
     * @deprecated Use the {@link #INSTANCE} instance.
     */
    @Deprecated
    public NullPrintStream() {
        // Output goes to NullOutputStream, so all printed data is discarded; share INSTANCE
        // instead of constructing new streams.
        super(NullOutputStream.INSTANCE);
    }
}
