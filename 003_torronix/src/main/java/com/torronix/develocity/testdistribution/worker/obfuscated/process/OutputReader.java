/*
 * Splits a byte stream into lines in the given charset and hands each line to a consumer until the
 * stream ends, then closes the stream.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.process;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class OutputReader {

    /**
     * A match is a line together with its terminator, or a final fragment that has no terminator;
     * an empty stream yields no lines.
     */
    private static final Pattern linePattern = Pattern.compile(".*\\R|.+\\z");

    public static void forEachLine(InputStream inputStream, Charset charset, Consumer<String> consumer) {
        try (Scanner scanner = new Scanner(new InputStreamReader(inputStream, charset))) {
            String line;
            // A horizon of 0 means no search limit, so this call blocks until a line is complete
            // or the input ends.
            while ((line = scanner.findWithinHorizon(linePattern, 0)) != null) {
                consumer.accept(line);
            }
        }
    }

}
