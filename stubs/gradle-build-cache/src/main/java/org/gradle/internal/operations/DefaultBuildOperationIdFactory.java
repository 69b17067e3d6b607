// Stand-in written for this project (no registry serves this library): hands out build operation ids.
package org.gradle.internal.operations;

import java.util.concurrent.atomic.AtomicLong;

public class DefaultBuildOperationIdFactory {
    private final AtomicLong last = new AtomicLong();

    public long nextId() {
        return last.incrementAndGet();
    }
}
