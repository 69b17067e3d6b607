/*
 * Base event describing how a build was run: a thread count plus on/off flags, set once by the
 * creator constructor and exposed as public final fields. The first six values are primitives and
 * always hold a value, while the eight boxed Boolean flags can also be null. BuildModesWithRerun,
 * BuildModesWithDaemon and BuildModesWithResume extend it in a chain. Each one adds a single field
 * and reuses this class's equals and hashCode through super calls, so the fields and comparisons
 * here feed every level of that chain.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.scan.eventmodel.Event;

import java.util.Objects;

public class BuildModes implements Event {

    public final int maxThreads;

    public final boolean errors;

    public final boolean nonRecursive;

    public final boolean noSnapshotUpdates;

    public final boolean offline;

    public final boolean updateSnapshots;

    /**
     * From here on the flags are boxed, so each one can be true, false or null, and null is a
     * third state that is distinct from false.
     */
    public final Boolean batchMode;

    public final Boolean debug;

    public final Boolean failAtEnd;

    public final Boolean failFast;

    public final Boolean failNever;

    public final Boolean laxChecksums;

    public final Boolean quiet;

    public final Boolean strictChecksums;



    /**
     * The parameter order is positional, and every subclass constructor repeats it exactly in its
     * super call. Reordering or inserting a parameter here must therefore be mirrored in all of
     * them.
     */
    @JsonCreator
    public BuildModes(
            final int maxThreads,
            final boolean errors,
            final boolean nonRecursive,
            final boolean noSnapshotUpdates,
            final boolean offline,
            final boolean updateSnapshots,
            final Boolean batchMode,
            final Boolean debug,
            final Boolean failAtEnd,
            final Boolean failFast,
            final Boolean failNever,
            final Boolean laxChecksums,
            final Boolean quiet,
            final Boolean strictChecksums) {
        this.maxThreads  = maxThreads;
        this.errors = errors;
        this.nonRecursive = nonRecursive;
        this.noSnapshotUpdates = noSnapshotUpdates;
        this.offline = offline;
        this.updateSnapshots = updateSnapshots;
        this.batchMode = batchMode;
        this.debug  = debug;
        this.failAtEnd = failAtEnd;
        this.failFast = failFast;
        this.failNever  = failNever;
        this.laxChecksums = laxChecksums;
        this.quiet = quiet;
        this.strictChecksums = strictChecksums;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means a BuildModes never equals a subclass
        // instance, even when every shared field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BuildModes that = (BuildModes) o;
        // Primitives are compared with == and boxed flags with Objects.equals, so null matches
        // only null. For example, debug null against Boolean.FALSE makes the whole result false.
        return maxThreads == that.maxThreads &&
                errors == that.errors &&
                nonRecursive == that.nonRecursive &&
                noSnapshotUpdates == that.noSnapshotUpdates &&
                offline == that.offline &&
                updateSnapshots == that.updateSnapshots &&
                Objects.equals(batchMode, that.batchMode) &&
                Objects.equals(debug, that.debug)&&
                Objects.equals(failAtEnd, that.failAtEnd)&&
                Objects.equals(failFast, that.failFast)&&
                Objects.equals(failNever, that.failNever)&&
                Objects.equals(laxChecksums, that.laxChecksums)&&
                Objects.equals(quiet, that.quiet)&&
                Objects.equals(strictChecksums, that.strictChecksums);
    }

    @Override
    public int hashCode() {
        // The field order here fixes the hash value that subclasses fold in through
        // super.hashCode.
        return Objects.hash(maxThreads, errors, nonRecursive, noSnapshotUpdates, offline, updateSnapshots,
                batchMode, debug, failAtEnd, failFast, failNever, laxChecksums, quiet, strictChecksums);
    }

    @Override
    public String toString() {
        return "MvnBuildModes_1_0{" +
                "maxThreads=" + maxThreads +
                ", errors=" + errors +
                ", nonRecursive=" + nonRecursive +
                ", noSnapshotUpdates=" + noSnapshotUpdates +
                ", offline=" + offline +
                ", updateSnapshots=" + updateSnapshots +
                ", batchMode=" + batchMode +
                ", debug=" + debug +
                ", failAtEnd=" + failAtEnd +
                ", failFast=" + failFast +
                ", failNever=" + failNever +
                ", laxChecksums=" + laxChecksums +
                ", quiet=" + quiet +
                ", strictChecksums=" + strictChecksums +
                '}';
    }

}
