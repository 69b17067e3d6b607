/*
 * Runtime exception carrying another throwable as its cause.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.lang;

public final class UncheckedException extends RuntimeException {

    public UncheckedException(Throwable cause) {
        super(cause);
    }

}
