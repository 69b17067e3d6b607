/*
 * Keeps the most recent output lines within a character budget, dropping the oldest first. It also
 * counts every line ever appended, so callers can tell how many were dropped.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A buffer to output lines from STD-OUT and STD-ERR.
 */
@NotThreadSafe
final class OutputBuffer {

    private final int maxChars;
    private final Deque<String> lines = new ArrayDeque<>();
    private int charCount;
    private int lineCount;

    public OutputBuffer() {
        this(1_000_000);
    }

    OutputBuffer(int maxChars) {
        this.maxChars = maxChars;
    }

    void append(String line) {
        ++lineCount;
        lines.addLast(line);
        charCount += line.length();
        // Example with maxChars 10: appending lines of 6 and 7 characters drops the first and
        // leaves 7. A single line longer than the budget empties the deque, itself included, while
        // lineCount still grows.
        while (charCount > maxChars) {
            String removed = lines.removeFirst();
            charCount -= removed.length();
        }
    }

    boolean isEmpty() {
        return lines.isEmpty();
    }

    int getLineCount() {
        return lineCount;
    }

    Deque<String> getLines() {
        return lines;
    }
}
