/*
 * Holds one frame of a recorded stack trace as a value object. The declaring class and method name
 * are required, while the file name and line number are kept as given. Two frames are equal only
 * when all four fields match.
 */
package com.torronix.scan.eventmodel.sbt.exception;

import com.torronix.enterprise.pkga.Validation;
import com.torronix.scan.eventmodel.sbt.SbtPluginVersion;
import com.torronix.scan.eventmodel.sbt.SbtVersion;

import java.util.Objects;

@SbtVersion(
        since = "1.6.0"
)
@SbtPluginVersion(
        since = "0.9"
)
public class SbtStackFrame_1_0 {
    public final String declaringClass;
    public final String methodName;
    /**
     * Null when the frame names no source file.
     */
    public final String fileName;
    /**
     * As in StackTraceElement: negative when unknown, -2 for a native method.
     */
    public final int lineNumber;

    public SbtStackFrame_1_0(String declaringClass, String methodName, String fileName, int lineNumber) {
        // Only declaringClass and methodName pass through Validation.notNull; fileName and
        // lineNumber are stored without a check.
        this.declaringClass = Validation.notNull(declaringClass);
        this.methodName = Validation.notNull(methodName);
        this.fileName = fileName;
        this.lineNumber = lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SbtStackFrame_1_0 that = (SbtStackFrame_1_0) o;
        // The strings are compared with Objects.equals, so two frames without a source file can
        // still be equal.
        return lineNumber == that.lineNumber &&
                Objects.equals(declaringClass, that.declaringClass) &&
                Objects.equals(methodName, that.methodName) &&
                Objects.equals(fileName, that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(declaringClass, methodName, fileName, lineNumber);
    }

    @Override
    public String toString() {
        // A null fileName prints as 'null' inside quotes, the same text a file literally named
        // null would give.
        return "SbtStackFrame_1_0{" +
                "declaringClass='" + declaringClass + '\'' +
                ", methodName='" + methodName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", lineNumber=" + lineNumber +
                '}';
    }
}
