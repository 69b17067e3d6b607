// Stand-in written for this project (no registry serves this library): one reusable copy buffer per thread.
package org.gradle.internal.file;

public class ThreadLocalBufferProvider {
    private final ThreadLocal<byte[]> buffers;

    public ThreadLocalBufferProvider(int size) {
        this.buffers = ThreadLocal.withInitial(() -> new byte[size]);
    }

    public byte[] getBuffer() {
        return buffers.get();
    }
}
