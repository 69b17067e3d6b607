/*
 * Runs the entry point with no arguments, captures standard output, and checks for the quoted key
 * line and for 42 and PT42S as the last two lines.
 */
package com.torronix.develocity.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void printsSampleResponseArtifactCountAndDownloadDuration() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UTF-8 on both the capturing stream and the decode keeps the compared text exact; the
        // finally block restores System.out even when main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        List<String> lines = out.toString(StandardCharsets.UTF_8).lines().toList();
        assertTrue(lines.contains("         \"key\": \"base-20250523T153743\""), lines.toString());
        assertEquals("42", lines.get(lines.size() - 2));
        assertEquals("PT42S", lines.get(lines.size() - 1));
    }
}
