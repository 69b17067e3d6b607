package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

/**
 * {@link Throwable} representation.
 */
@ParametersAreNonnullByDefault
@Generated(from = "ThrowablePlaceholder", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ThrowablePlaceholder extends TestFailure2 {
    private final String originalClassName;
    private final boolean isAssertionError;
    private final TestFailure2.Optional<String> message;
    private final TestFailure2.Optional<String> stringRepresentation;
    private final TestFailure2.Optional<TestFailure2> cause;
    private final List<TestFailure2> suppressed;
    private final List<StackTraceElement> stackTrace;

    private ThrowablePlaceholder() {
        originalClassName = null;
        isAssertionError = false;
        message = null;
        stringRepresentation = null;
        cause = null;
        suppressed = null;
        stackTrace = null;
    }

    private ThrowablePlaceholder(String originalClassName, boolean isAssertionError,
            TestFailure2.Optional<String> message, TestFailure2.Optional<String> stringRepresentation,
            TestFailure2.Optional<TestFailure2> cause, Iterable<? extends TestFailure2> suppressed,
            Iterable<? extends StackTraceElement> stackTrace) {
        this.originalClassName = Objects.requireNonNull(originalClassName, "originalClassName");
        this.isAssertionError = isAssertionError;
        this.message = Objects.requireNonNull(message, "message");
        this.stringRepresentation = Objects.requireNonNull(stringRepresentation, "stringRepresentation");
        this.cause = Objects.requireNonNull(cause, "cause");
        this.suppressed = createUnmodifiableList(false, createSafeList(suppressed, true, false));
        this.stackTrace = createUnmodifiableList(false, createSafeList(stackTrace, true, false));
    }

    @Override
    public String getOriginalClassName() {
        return originalClassName;
    }

    @Override
    public boolean isAssertionError() {
        return isAssertionError;
    }

    @Override
    public TestFailure2.Optional<String> getMessage() {
        return message;
    }

    @Override
    public TestFailure2.Optional<String> getStringRepresentation() {
        return stringRepresentation;
    }

    @Override
    public TestFailure2.Optional<TestFailure2> getCause() {
        return cause;
    }

    @Override
    public List<TestFailure2> getSuppressed() {
        return suppressed;
    }

    @Override
    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ThrowablePlaceholder && equalsByValue((ThrowablePlaceholder) another);
    }

    private boolean equalsByValue(ThrowablePlaceholder another) {
        return originalClassName.equals(another.originalClassName) && isAssertionError == another.isAssertionError
                && message.equals(another.message) && stringRepresentation.equals(another.stringRepresentation)
                && cause.equals(another.cause) && suppressed.equals(another.suppressed)
                && stackTrace.equals(another.stackTrace);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        int h1 = h + ((h << 5) + originalClassName.hashCode());
        int h2 = h1 + ((h1 << 5) + Boolean.hashCode(isAssertionError));
        int h3 = h2 + ((h2 << 5) + message.hashCode());
        int h4 = h3 + ((h3 << 5) + stringRepresentation.hashCode());
        int h5 = h4 + ((h4 << 5) + cause.hashCode());
        int h6 = h5 + ((h5 << 5) + suppressed.hashCode());
        return h6 + ((h6 << 5) + stackTrace.hashCode());
    }

    public static TestFailure2 of(String originalClassName, boolean isAssertionError,
            TestFailure2.Optional<String> message, TestFailure2.Optional<String> stringRepresentation,
            TestFailure2.Optional<TestFailure2> cause, List<TestFailure2> suppressed,
            List<StackTraceElement> stackTrace) {
        return of(originalClassName, isAssertionError, message, stringRepresentation, cause, (Iterable) suppressed,
                (Iterable) stackTrace);
    }

    public static TestFailure2 of(String originalClassName, boolean isAssertionError,
            TestFailure2.Optional<String> message, TestFailure2.Optional<String> stringRepresentation,
            TestFailure2.Optional<TestFailure2> cause, Iterable<? extends TestFailure2> suppressed,
            Iterable<? extends StackTraceElement> stackTrace) {
        return new ThrowablePlaceholder(originalClassName, isAssertionError, message, stringRepresentation, cause,
                suppressed, stackTrace);
    }

    // Copies the elements into a list, optionally rejecting or skipping nulls.
    private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
        ArrayList list;
        if (iterable instanceof Collection) {
            int size = ((Collection) iterable).size();
            if (size == 0) {
                return Collections.emptyList();
            }
            list = new ArrayList<>(size);
        } else {
            list = new ArrayList<>();
        }
        for (Object o : iterable) {
            if (skipNulls && o == null) {
                continue;
            }
            if (checkNulls) {
                Objects.requireNonNull(o, "element");
            }
            list.add(o);
        }
        return list;
    }

    private static <T> List<T> createUnmodifiableList(boolean clone, List<? extends T> list) {
        switch (list.size()) {
            case 0:
                return Collections.emptyList();
            case 1:
                return Collections.singletonList(list.get(0));
            default:
                if (clone) {
                    return Collections.unmodifiableList(new ArrayList<>(list));
                }
                if (list instanceof ArrayList) {
                    ((ArrayList) list).trimToSize();
                }
                return Collections.unmodifiableList(list);
        }
    }
}
