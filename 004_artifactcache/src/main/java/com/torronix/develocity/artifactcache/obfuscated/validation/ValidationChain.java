package com.torronix.develocity.artifactcache.obfuscated.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Checks on one value, run in order. The first failing check ends the chain, so later checks may
 * rely on earlier ones having passed.
 */
public final class ValidationChain<T> {

    private final T value;
    private final String path;
    private final List<String> failures = new ArrayList<>();

    private ValidationChain(T value, String path) {
        this.value = value;
        this.path = path;
    }

    public static <T> ValidationChain<T> of(T value) {
        return new ValidationChain<>(value, "");
    }

    public ValidationChain<T> check(Predicate<T> condition, Function<T, String> message) {
        if (failures.isEmpty() && !condition.test(value)) {
            failures.add(message.apply(value));
        }
        return this;
    }

    /** Validates the part that the getter returns, when it returns one. */
    public <U> ValidationChain<T> validateNested(Function<T, U> getter, String name, Consumer<ValidationChain<U>> checks) {
        if (failures.isEmpty()) {
            U nestedValue = getter.apply(value);
            if (nestedValue != null) {
                ValidationChain<U> nested = new ValidationChain<>(nestedValue, path + name + ".");
                checks.accept(nested);
                failures.addAll(nested.failures);
            }
        }
        return this;
    }

    /** Runs the given checks on each item, each with its own chain. */
    public <E> ValidationChain<T> validateEach(Collection<E> items, BiConsumer<E, ValidationChain<E>> checks) {
        for (E item : items) {
            if (!failures.isEmpty()) {
                break;
            }
            ValidationChain<E> itemChain = new ValidationChain<>(item, path);
            checks.accept(item, itemChain);
            failures.addAll(itemChain.failures);
        }
        return this;
    }

    public T value() {
        return value;
    }

    public List<String> failures() {
        return List.copyOf(failures);
    }
}
