package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestExecutionResult.CompletedTestExecutionResult", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class CompletedTestExecutionResult
    implements ExecutionResult.Completed {
    private final AllTestsCompleted allTestsCompleted;

    private CompletedTestExecutionResult() {
        this.allTestsCompleted = null;
    }

    private CompletedTestExecutionResult(AllTestsCompleted allTestsCompleted) {
        this.allTestsCompleted = Objects.requireNonNull(allTestsCompleted, "allTestsCompleted");
    }

    /**
     * @return The value of the {@code completed} attribute
     */
    @Override
    public AllTestsCompleted completed() {
        return allTestsCompleted;
    }

    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) return true;
        return another instanceof CompletedTestExecutionResult
            && isEqualTo((CompletedTestExecutionResult) another);
    }

    private boolean isEqualTo(CompletedTestExecutionResult another) {
        return allTestsCompleted.equals(another.allTestsCompleted);
    }

    /**
     * Computes a hash code from attributes: {@code completed}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + allTestsCompleted.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "CompletedTestExecutionResult{"
            + "allTestsCompleted=" + allTestsCompleted
            + "}";
    }

    public static ExecutionResult.Completed of(AllTestsCompleted completed) {
        return new CompletedTestExecutionResult(completed);
    }
}
