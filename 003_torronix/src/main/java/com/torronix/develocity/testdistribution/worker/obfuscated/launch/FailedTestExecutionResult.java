package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestExecutionResult.FailedTestExecutionResult", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class FailedTestExecutionResult
    implements ExecutionResult.Failed {
    @Nullable
    private final FailureDetails failure;

    private FailedTestExecutionResult() {
        this.failure = null;
    }

    private FailedTestExecutionResult(@Nullable FailureDetails failure) {
        this.failure = failure;
    }

    /**
     * @return The value of the {@code failure} attribute
     */
    @Override
    @Nullable
    public FailureDetails failure() {
        return failure;
    }

    @Override
    public boolean equals(@javax.annotation.Nullable Object another) {
        if (this == another) return true;
        return another instanceof FailedTestExecutionResult
            && isEqualTo((FailedTestExecutionResult) another);
    }

    private boolean isEqualTo(FailedTestExecutionResult another) {
        return Objects.equals(failure, another.failure);
    }

    /**
     * Computes a hash code from attributes: {@code failure}.
     *
     * @return hashCode value
     */
    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Objects.hashCode(failure);
        return h;
    }

    @Override
    public String toString() {
        return "FailedTestExecutionResult{"
            + "failure=" + failure
            + "}";
    }

    public static ExecutionResult.Failed of(@Nullable FailureDetails failure) {
        return new FailedTestExecutionResult(failure);
    }
}
