/*
 * Value record describing the user and machine an sbt build ran on, with four public final fields
 * set once in the constructor. equals, hashCode and toString are all built over the same four
 * fields in the same order. Equality checks getClass(), so an instance of a subclass never equals
 * an instance of this class.
 */
package com.torronix.scan.eventmodel.sbt;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.EventModel;

import java.util.List;
import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtBuildAgent_1_0 implements EventModel {
    public final String username;
    public final String localHostname;
    public final String publicHostname;
    public final List<String> ipAddresses;

    /**
     * None of the three name strings goes through Validation.notNull, so each of them may be null.
     */
    public SbtBuildAgent_1_0(String username, String localHostname, String publicHostname, List<String> ipAddresses) {
        this.username = username;
        this.localHostname = localHostname;
        this.publicHostname = publicHostname;
        // Only ipAddresses is copied; the three name fields are stored as given. List
        // equality follows element order, so the same addresses in another order compare unequal.
        this.ipAddresses = Validation.unmodifiable(ipAddresses);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtBuildAgent_1_0 that = (SbtBuildAgent_1_0) o;
        // Objects.equals treats two nulls as equal, so two agents that both have no username still
        // match on that field.
        return Objects.equals(username, that.username) &&
            Objects.equals(localHostname, that.localHostname) &&
            Objects.equals(publicHostname, that.publicHostname) &&
            Objects.equals(ipAddresses, that.ipAddresses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, localHostname, publicHostname, ipAddresses);
    }

    @Override
    public String toString() {
        // A null name prints inside the quotes as 'null', which reads the same as the four-letter
        // string "null".
        return "SbtBuildAgent_1_0{" +
            "username='" + username + '\'' +
            ", localHostname='" + localHostname + '\'' +
            ", publicHostname='" + publicHostname + '\'' +
            ", ipAddresses=" + ipAddresses +
            '}';
    }
}
