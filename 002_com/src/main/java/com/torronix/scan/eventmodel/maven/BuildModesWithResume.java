/*
 * Last link in the build-modes chain, adding a boxed resume flag as the seventeenth constructor
 * value. Unlike rerunGoals and daemon, resume can be null, so it is compared with Objects.equals
 * rather than ==. Equality and hashing each call the parent first. A comparison therefore walks
 * down through BuildModesWithDaemon and BuildModesWithRerun to BuildModes, then checks rerunGoals,
 * daemon and finally resume.
 */
package com.torronix.scan.eventmodel.maven;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Objects;

public class BuildModesWithResume extends BuildModesWithDaemon {

    public final Boolean resume;

    @JsonCreator
    public BuildModesWithResume(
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
            final boolean daemon,
            final Boolean resume) {
        // Sixteen values go up the chain unchanged, and only resume is kept here.
        super(maxThreads, errors, nonRecursive, noSnapshotUpdates, offline, updateSnapshots, batchMode, debug,
                failAtEnd, failFast, failNever, laxChecksums, quiet, strictChecksums, rerunGoals, daemon);
        this.resume = resume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)){
            return false;
        }

        BuildModesWithResume that = (BuildModesWithResume) o;
        // Null equals only null, so resume null against Boolean.TRUE returns false even when every
        // inherited field matches.
        return Objects.equals(this.resume, that.resume);
    }

    @Override
    public int hashCode() {
        // The hash nests three levels of Objects.hash over the BuildModes hash, one level per
        // subclass, and resume contributes 0 when it is null.
        return Objects.hash(super.hashCode(), resume);
    }

    @Override
    public String toString() {
        return "MvnBuildModes_1_3{" +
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
                ", resume=" + resume +
                '}';
    }

}
