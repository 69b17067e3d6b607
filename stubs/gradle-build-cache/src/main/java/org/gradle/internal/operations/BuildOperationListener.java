// Stand-in written for this project (no registry serves this library): receives progress of running operations.
package org.gradle.internal.operations;

public interface BuildOperationListener {
    void progress(OperationIdentifier operationIdentifier, OperationProgressEvent progressEvent);
}
