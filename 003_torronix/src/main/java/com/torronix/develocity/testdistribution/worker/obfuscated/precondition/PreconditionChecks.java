/*
 * Argument, state and null checks that throw IllegalArgumentException, IllegalStateException or
 * NullPointerException. Each message comes from a Callable that is evaluated only when a check
 * fails, so building it costs nothing on success. buildException renders that message for each
 * failing check.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.precondition;

import com.torronix.nullability.Nullable;

import java.util.Optional;
import java.util.concurrent.Callable;

public final class PreconditionChecks {

    public static <T> T requireNonNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T requireNonNull(@Nullable T reference, Callable<?> errorMessage) {
        if (reference == null) {
            throw buildException(errorMessage, NullPointerException::new);
        }
        return reference;
    }

    public static void checkState(boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw buildException(errorMessage, IllegalStateException::new);
        }
    }

    public static void checkArgument(boolean expression, Callable<?> errorMessage) {
        if (!expression) {
            throw buildException(errorMessage, IllegalArgumentException::new);
        }
    }

    private static <T extends Throwable> T buildException(Callable<?> errorMessage, java.util.function.Function<String,T> exceptionConstructor) {
        // This fallback is used when the message Callable itself throws, and that exception is
        // attached as suppressed so neither failure is lost.
        String message = "Error message could not be rendered (see suppressed exception).";
        Optional<Exception> suppressed = Optional.empty();
        try {
            // String.valueOf turns a null message into the text "null" rather than failing.
            message = String.valueOf(errorMessage.call());
        } catch (Exception e) {
            suppressed = Optional.of(e);
        }
        T exception = exceptionConstructor.apply(message);
        suppressed.ifPresent(exception::addSuppressed);
        return exception;
    }

}
