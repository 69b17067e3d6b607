package com.torronix.scan.eventmodel.sbt;

import com.torronix.scan.eventmodel.a;

import java.util.Objects;

@SbtVersion(since = "1.6.0")
@SbtPluginVersion(since = "0.9")
public class SbtUserTag_1_0 implements a {
    public final String tag;

    public SbtUserTag_1_0(String tag) {
        this.tag = com.torronix.enterprise.pkga.a.a(tag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtUserTag_1_0 that = (SbtUserTag_1_0) o;
        return Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag);
    }

    @Override
    public String toString() {
        return "SbtUserTag_1_0{" +
            "tag='" + tag + '\'' +
            '}';
    }
}
