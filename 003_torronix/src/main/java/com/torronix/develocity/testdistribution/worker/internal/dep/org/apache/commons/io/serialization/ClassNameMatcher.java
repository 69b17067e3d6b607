package com.torronix.develocity.testdistribution.worker.internal.dep.org.apache.commons.io.serialization;

/**
 * A ClassNameMatcher matches class names, typically for deserialization white and black listing.
 *
 * <p>
 * Besides using implementations provided in this package, one can simply implement this interface using a lambda
 * expression. For example:
 *
 * <pre>
 * <code>ClassNameMatcher matcher = className -> className.startsWith("com.example.");</code>
 * </pre>
 * </p>
 *
 * @see ValidatingObjectInputStream
 */
@FunctionalInterface
public interface ClassNameMatcher {

    /**
     * Returns true if the argument matches the class name, false otherwise.
     *
     * @param className the class name to match.
     * @return true if the argument matches the class name, false otherwise.
     */
    boolean matches(String className);

}
