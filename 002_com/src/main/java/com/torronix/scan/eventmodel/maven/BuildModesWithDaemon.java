/*
 * Third step of the build-modes chain: all of BuildModesWithRerun's values plus a primitive daemon
 * flag. The constructor forwards the first fifteen arguments to the parent unchanged and stores
 * the last one itself. Equals and hashCode build on the parent's versions and then add daemon.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class BuildModesWithDaemon extends BuildModesWithRerun {

    public final boolean daemon;

    @JsonCreator
    public BuildModesWithDaemon(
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
            final Boolean strictChecksums,
            final boolean rerunGoals,
            final boolean daemon) {
        // The fifteen values must arrive in the parent constructor's exact order. Swapping two
        // boolean or Boolean parameters would still compile, yet it would store flags in the wrong
        // fields.
        super(maxThreads, errors, nonRecursive, noSnapshotUpdates, offline, updateSnapshots, batchMode, debug,
                failAtEnd, failFast, failNever, laxChecksums, quiet, strictChecksums, rerunGoals);
        this.daemon = daemon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The class check above has already matched, so the parent's equals passes it again and
        // then compares all inherited fields before daemon is looked at.
        if (!super.equals(o)){
            return false;
        }

        BuildModesWithDaemon that = (BuildModesWithDaemon) o;
        return this.daemon == that.daemon;
    }

    @Override
    public int hashCode() {
        // This wraps the parent hash: with parent hash h, the result is 31 * (31 + h) + 1231 when
        // daemon is true and 31 * (31 + h) + 1237 when it is false.
        return Objects.hash(super.hashCode(), daemon);
    }

    @Override
    public String toString() {
        return "MvnBuildModes_1_2{" +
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
                ", rerunGoals=" + rerunGoals +
                ", daemon=" + daemon +
                '}';
    }

}
