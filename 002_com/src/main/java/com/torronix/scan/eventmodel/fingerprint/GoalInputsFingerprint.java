/*
 * Value with final fields holding a hash byte array, long references for implementation, property
 * names and value inputs, and a list of longs for file inputs. Equality compares the array by
 * content through Arrays.equals and the other fields by value. hashCode mixes Arrays.hashCode of
 * the array into the hash of the other four fields, so equal objects get equal hashes.
 */
package com.torronix.scan.eventmodel.fingerprint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.torronix.enterprise.util.ImmutableCopies;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GoalInputsFingerprint {

    public final byte[] hash;

    public final long implementation;

    public final long propertyNames;

    public final long valueInputs;

    public final List<Long> fileInputs;

    @JsonCreator
    public GoalInputsFingerprint(byte[] hash, long implementation, long propertyNames, long valueInputs, List<Long> fileInputs) {
        this.hash = hash;
        this.implementation = implementation;
        this.propertyNames = propertyNames;
        this.valueInputs = valueInputs;
        this.fileInputs = ImmutableCopies.mandatory(fileInputs);
    }

    @Override
    public String toString() {
        return "MvnGoalInputsFingerprintingResult_1_0{" +
                ", hash=" + Arrays.toString(hash) +
                ", implementation=" + implementation +
                ", propertyNames=" + propertyNames +
                ", valueInputs=" + valueInputs +
                ", fileInputs=" + fileInputs +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GoalInputsFingerprint that = (GoalInputsFingerprint) o;
        return implementation == that.implementation &&
                propertyNames == that.propertyNames &&
                valueInputs == that.valueInputs &&
                Arrays.equals(hash, that.hash) &&
                Objects.equals(fileInputs, that.fileInputs);
    }

    @Override
    public int hashCode() {
        // Objects.hash alone would hash the array by identity, so the content hash of the array is
        // folded in separately: result = 31 * hash(other four) + Arrays.hashCode(hash).
        int result = Objects.hash(implementation, propertyNames, valueInputs, fileInputs);
        result = 31 * result + Arrays.hashCode(hash);
        return result;
    }
}
