/*
 * Lets callers chain check calls on one value, each recording a message when its predicate rejects
 * the extracted property. orThrow then builds one exception from all the recorded messages.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Runs every check on a value and collects the messages of those that fail.
 */
public final class Validator<T> {
    private final T value;
    private final List<String> failures = new ArrayList<>();

    private Validator(T value) {
        this.value = value;
    }

    public static <T> Validator<T> of(T value) {
        return new Validator<>(value);
    }

    /**
     * Every check runs, even after earlier ones fail, and messages keep call order. Example:
     * failing checks recording "name is empty" and "port is -1" give getMessage "name is empty,
     * port is -1".
     */
    public <V> Validator<T> check(Function<T, V> property, Predicate<V> isValid, Function<V, String> failureMessage) {
        V propertyValue = property.apply(value);
        if (!isValid.test(propertyValue)) {
            failures.add(failureMessage.apply(propertyValue));
        }
        return this;
    }

    /**
     * Throws what the factory makes of the failures, if any check failed.
     */
    public void orThrow(Function<Failures, ? extends RuntimeException> exceptionFactory) {
        // With no recorded failures the factory is never called; the list is never cleared, so a
        // second orThrow throws again.
        if (!failures.isEmpty()) {
            throw exceptionFactory.apply(new Failures(failures));
        }
    }

    public static final class Failures {
        private final List<String> messages;

        private Failures(List<String> messages) {
            this.messages = messages;
        }

        public String getMessage() {
            return String.join(", ", messages);
        }
    }
}
