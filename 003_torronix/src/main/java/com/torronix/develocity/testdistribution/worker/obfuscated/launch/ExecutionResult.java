/*
 * Represents the outcome of a test execution as either a completed result or a failure, and fold
 * sends it to one of two callbacks depending on whether a failure is present.
 */
package com.torronix.develocity.testdistribution.worker.obfuscated.launch;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AllTestsCompleted;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.nullability.Nullable;

import java.util.function.Function;

import org.immutables.value.Value;

public interface ExecutionResult {

    static ExecutionResult ofCompleted(AllTestsCompleted completed) {
        return CompletedTestExecutionResult.of(completed);
    }

    static ExecutionResult ofFailed(FailureDetails failure) {
        return FailedTestExecutionResult.of(failure);
    }

    AllTestsCompleted completed();

    @Nullable
    FailureDetails failure();

    default <T> T fold(Function<AllTestsCompleted, T> onCompleted, Function<FailureDetails, T> onFailed) {
        // The branch depends only on failure(): a null failure sends completed() to onCompleted,
        // and a non-null one goes to onFailed.
        if (failure() == null) {
            return onCompleted.apply(completed());
        } else {
            return onFailed.apply(failure());
        }
    }

    @Value.Immutable
    interface Failed extends ExecutionResult {

        /**
         * A failed result has no completion data, so reading it throws; use fold or check
         * failure() first.
         */
        @Override
        default AllTestsCompleted completed() {
            throw new IllegalStateException("Test execution failed, please see #getFailure for more details");
        }

    }

    @Value.Immutable
    interface Completed extends ExecutionResult {

        /**
         * Reporting no failure is what makes fold choose onCompleted for this variant.
         */
        @Override
        default FailureDetails failure() {
            return null;
        }

    }

}
