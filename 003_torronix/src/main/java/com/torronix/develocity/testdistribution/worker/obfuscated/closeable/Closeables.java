/*
 * Closes a group of AutoCloseables so that a failure in one never stops the rest from being
 * closed. Both closeAll overloads go through closeCollectingFailures, which returns every
 * exception thrown. closeAll then throws the first of them, with the others attached as
 * suppressed, converted to unchecked through FailureMapper.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.closeable;

import com.torronix.develocity.testdistribution.worker.obfuscated.lang.FailureMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class Closeables {

    public static void closeAll(AutoCloseable... closeables) {
        closeAll(Arrays.asList(closeables));
    }

    public static void closeAll(Iterable<? extends AutoCloseable> closeables) {
        Iterator<Exception> failures = closeCollectingFailures(closeables);

        if (failures.hasNext()) {
            Exception exception = failures.next();
            while (failures.hasNext()) {
                exception.addSuppressed(failures.next());
            }
            throw FailureMapper.unchecked(exception);
        }
    }

    private static Iterator<Exception> closeCollectingFailures(Iterable<? extends AutoCloseable> closeables) {
        List<Exception> failures = new ArrayList<>();
        for (AutoCloseable closeable : closeables) {
            try {
                // Null entries are skipped, so callers may pass resources that were never opened.
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception exception) {
                if (exception instanceof InterruptedException) {
                    // Re-sets the thread's interrupt status so the interruption is not lost while
                    // the loop keeps closing the remaining resources.
                    Thread.currentThread().interrupt();
                }
                failures.add(exception);
            }
        }
        return failures.iterator();
    }

}
