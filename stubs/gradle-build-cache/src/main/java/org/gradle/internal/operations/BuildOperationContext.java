// Stand-in written for this project (no registry serves this library): lets a running operation give its result.
package org.gradle.internal.operations;

public interface BuildOperationContext {
    void setResult(Object result);
}
