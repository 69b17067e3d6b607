// Stand-in written for this project (no registry serves this library): a source of the current time.
package org.gradle.internal.time;

import org.gradle.internal.operations.BuildOperationTimeSupplier;

public interface Clock extends BuildOperationTimeSupplier {
}
