/*
 * Turns a Throwable into a plain value tree: from() copies its class name, whether it is an
 * AssertionError, its message, toString text and stack trace, then recurses into the cause and
 * into each suppressed throwable. Parts that may be missing use the nested Optional rather than
 * java.util.Optional. ProtocolFactory registers both TYPE and Optional.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A throwable as a value that can travel without its class: its class name, message, string form,
 * cause, suppressed throwables and stack trace.
 */
public abstract class TestFailure2 {
    /**
     * Points at ThrowablePlaceholder, the concrete class that from() builds and that the codec
     * registers.
     */
    public static final Class<? extends TestFailure2> TYPE = ThrowablePlaceholder.class;

    public abstract String getOriginalClassName();

    public abstract boolean isAssertionError();

    public abstract Optional<String> getMessage();

    public abstract Optional<String> getStringRepresentation();

    public abstract Optional<TestFailure2> getCause();

    public abstract List<TestFailure2> getSuppressed();

    public abstract List<StackTraceElement> getStackTrace();

    /**
     * A cause that is the throwable itself is dropped, so a self-referencing cause gives an empty
     * Optional instead of endless recursion. Example: an IOException wrapping a
     * NullPointerException gives a value whose getCause holds the NullPointerException's value,
     * whose own cause is empty.
     */
    public static TestFailure2 from(Throwable throwable) {
        return ThrowablePlaceholder.of(
            throwable.getClass().getName(),
            throwable instanceof AssertionError,
            Optional.ofNullable(throwable.getMessage()),
            Optional.ofNullable(throwable.toString()),
            Optional.ofNullable(throwable.getCause() == null || throwable.getCause() == throwable ? null : from(throwable.getCause())),
            Arrays.stream(throwable.getSuppressed()).map(TestFailure2::from).collect(Collectors.toList()),
            Arrays.asList(throwable.getStackTrace()));
    }

    @Override
    public String toString() {
        // Falls back to the class name when no string form was captured, so such a value prints
        // as, say, java.lang.IllegalStateException.
        return getStringRepresentation().orElse(getOriginalClassName());
    }

    /**
     * A value that may be absent, with a field Kryo can write.
     */
    public static final class Optional<T> {
        @Nullable
        private final T value;

        private Optional() {
            this.value = null;
        }

        private Optional(@Nullable T value) {
            this.value = value;
        }

        /**
         * The only way to build one; a null argument means absent, and isPresent and orElse both
         * test the value against null.
         */
        public static <T> Optional<T> ofNullable(@Nullable T value) {
            return new Optional<>(value);
        }

        public boolean isPresent() {
            return value != null;
        }

        @Nullable
        public T orElse(@Nullable T other) {
            return value != null ? value : other;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Optional && Objects.equals(value, ((Optional<?>) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
