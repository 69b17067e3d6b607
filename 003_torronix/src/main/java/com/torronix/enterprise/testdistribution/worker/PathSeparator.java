/*
 * Helpers for paths whose separator style may differ from the local one. Each constant holds its
 * separator as both a char and a String. The static helpers recognise either style when they strip
 * a trailing separator or take the last name segment.
 */
package com.torronix.enterprise.testdistribution.worker;

enum PathSeparator {
    FORWARD_SLASH('/'),
    BACKSLASH('\\');

    private final char character;
    private final String string;

    PathSeparator(char character) {
        this.character = character;
        this.string = String.valueOf(character);
    }

    char getCharacter() {
        return character;
    }

    String getString() {
        return string;
    }

    static boolean isSeparator(char charAt) {
        return FORWARD_SLASH.character == charAt || BACKSLASH.character == charAt;
    }

    /**
     * The path must not be empty, because charAt(-1) throws for "". Only one separator is
     * stripped, so "a//" becomes "a/".
     */
    static String stripTrailingSeparator(String path) {
        int lastIndex = path.length() - 1;
        return isSeparator(path.charAt(lastIndex)) ? path.substring(0, lastIndex) : path;
    }

    static String getFileName(String path) {
        String p = stripTrailingSeparator(path);
        // The cut falls after whichever separator occurs last, so "x\\a/b\\c" gives "c". With no
        // separator, lastIndexOf gives -1 and the whole string is returned.
        return p.substring(Math.max(p.lastIndexOf(FORWARD_SLASH.character), p.lastIndexOf(BACKSLASH.character)) + 1);
    }

    /**
     * Any forward slash selects FORWARD_SLASH. A path with none, such as "C:\\x", falls back to
     * BACKSLASH.
     */
    static PathSeparator forPath(String absolutePath) {
        if (absolutePath.contains("/")) {
            return FORWARD_SLASH;
        } else {
            return BACKSLASH;
        }
    }

    String convertSeparators(String path) {
        return path.replace(this == FORWARD_SLASH ? BACKSLASH.character : FORWARD_SLASH.character, character);
    }

    /**
     * Keeps exactly one separator at the seam: "a/" + "/b", "a" + "b" and "a/" + "b" all give
     * "a/b". Only this constant's separator is checked, so a seam that uses the other style is not
     * normalised.
     */
    String join(String path1, String path2) {
        if (path1.endsWith(string) && path2.startsWith(string)) {
            return stripTrailingSeparator(path1) + path2;
        } else if (!path1.endsWith(string) && !path2.startsWith(string)) {
            return path1 + string + path2;
        }
        return path1 + path2;
    }
}
