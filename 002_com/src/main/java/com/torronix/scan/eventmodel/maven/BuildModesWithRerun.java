/*
 * Extends BuildModes with one primitive rerunGoals flag and is itself the parent of
 * BuildModesWithDaemon. Construction hands the fourteen base values to BuildModes and keeps the
 * last one. Equality first defers to BuildModes.equals and then compares the new flag, and hashing
 * folds the parent hash together with that flag.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class BuildModesWithRerun extends BuildModes {

    public final boolean rerunGoals;

    @JsonCreator
    public BuildModesWithRerun(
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
            final boolean rerunGoals) {
        // The arguments are passed in the same positional order that BuildModes declares.
        super(maxThreads, errors, nonRecursive, noSnapshotUpdates, offline, updateSnapshots, batchMode, debug,
                failAtEnd, failFast, failNever, laxChecksums, quiet, strictChecksums);
        this.rerunGoals = rerunGoals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because of this exact-class check, a BuildModesWithRerun and a BuildModesWithDaemon with
        // identical shared values are never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)){
            return false;
        }

        BuildModesWithRerun that = (BuildModesWithRerun) o;
        return this.rerunGoals == that.rerunGoals;
    }

    @Override
    public int hashCode() {
        // Example: if super.hashCode() is 5 and rerunGoals is true, Objects.hash(5, true) gives 31
        // * (31 * 1 + 5) + 1231 = 31 * 36 + 1231 = 2347.
        return Objects.hash(super.hashCode(), rerunGoals);
    }

    @Override
    public String toString() {
        // The printed label differs from the class name, and it lists every inherited field before
        // rerunGoals.
        return "MvnBuildModes_1_1{" +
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
                '}';
    }

}
