/*
 * Holds either a value or a failure; callers test isFailure and then read the matching side.
 */
package com.torronix.develocity.artifactcache.obfuscated.response;

/**
 * The parsed value of a request, or why there is none.
 */
public sealed interface ApiResponse<T> {

    static <T> ApiResponse<T> success(T value) {
        return new Success<>(value);
    }

    static <T> ApiResponse<T> failure(Throwable failure) {
        return new Failure<>(failure);
    }

    default boolean isFailure() {
        return this instanceof Failure;
    }

    /**
     * Valid only after isFailure returned true; on a Success the cast throws ClassCastException.
     */
    default Throwable getFailure() {
        return ((Failure<T>) this).failure();
    }

    /**
     * Valid only on a Success; on a Failure the cast throws ClassCastException.
     */
    default T getValue() {
        return ((Success<T>) this).value();
    }

    record Success<T>(T value) implements ApiResponse<T> {
    }

    record Failure<T>(Throwable failure) implements ApiResponse<T> {
    }
}
