package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * An ordered list of classpath or module path entries.
 */
public final class Classpath {
    private final List<Path> entries;

    private Classpath(List<Path> entries) {
        this.entries = entries;
    }

    public static Classpath of(List<Path> entries) {
        return new Classpath(new ArrayList<>(entries));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * This classpath followed by those entries of the other that it does not hold yet.
     */
    public Classpath plus(Classpath other) {
        LinkedHashSet<Path> all = new LinkedHashSet<>(entries);
        all.addAll(other.entries);
        return new Classpath(new ArrayList<>(all));
    }

    public String asPath() {
        return String.join(File.pathSeparator, entries.stream().map(Path::toString).toList());
    }
}
