/*
 * Converts throwables: copyWith rebuilds one as another type, and unchecked maps any throwable so
 * it can leave a method without a throws clause.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class FailureMapper {

    public static <T extends Throwable> T copyWith(Throwable original, BiFunction<String, Throwable, T> creator, UnaryOperator<String> messageProvider) {
        // The copy keeps the original's cause, stack trace and suppressed exceptions; only the
        // message passes through messageProvider.
        T result = creator.apply(messageProvider.apply(original.getMessage()), original.getCause());
        result.setStackTrace(original.getStackTrace());
        for (Throwable suppressed : original.getSuppressed()) {
            result.addSuppressed(suppressed);
        }
        return result;
    }

    public static RuntimeException unchecked(Throwable throwable) {
        // Errors and IOExceptions are thrown here directly, while RuntimeExceptions and wrapped
        // checked throwables are returned for the caller to throw.
        if (throwable instanceof Error) {
            throw (Error) throwable;
        } else if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        } else if (throwable instanceof IOException) {
            throw new UncheckedIOException((IOException) throwable);
        } else {
            return new UncheckedException(throwable);
        }
    }

}
