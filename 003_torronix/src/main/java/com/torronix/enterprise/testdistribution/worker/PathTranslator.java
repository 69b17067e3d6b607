/*
 * Rewrites finished-test results so that file paths in file-comparison assertion values are mapped
 * through the workspace. It walks a failure's expected value, its actual value and, recursively,
 * its causes. At every level the original object is returned when nothing changed. Callers can
 * therefore detect "no change" by reference identity and skip rebuilding the event.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.develocity.testdistribution.worker.obfuscated.messages.FailureDetails;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResult;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.TestResultEvent;
import com.torronix.develocity.testdistribution.worker.obfuscated.messages.AssertionValue;
import com.torronix.nullability.Nullable;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

class PathTranslator {
    private final Workspace workspace;

    PathTranslator(Workspace workspace) {
        this.workspace = workspace;
    }

    TestResultEvent translateEvent(TestResultEvent originalEvent) {
        FailureDetails originalFailure = originalEvent.getTestResult().getFailure();
        FailureDetails translatedFailure = translateFailure(originalFailure);
        // A reference check is enough here because translateFailure returns its own argument when
        // no value or cause was replaced. A null failure also comes back as null, so events
        // without a failure are returned as they are.
        if (translatedFailure == originalFailure) {
            return originalEvent;
        }

        return TestResultEvent.create(
            originalEvent.getInstant(),
            originalEvent.getTestId(),
            TestResult.create(
                originalEvent.getTestResult().getStatus(),
                translatedFailure
            )
        );
    }

    @Nullable
    private FailureDetails translateFailure(@Nullable FailureDetails originalFailure) {
        if (originalFailure == null) {
            return null;
        }

        AssertionValue translatedExpected = translateValue(originalFailure.getExpectedValue());
        AssertionValue translatedActual = translateValue(originalFailure.getActualValue());
        // Each cause is translated by the same method, so nested cause chains are handled to any
        // depth.
        List<FailureDetails> translatedCauses = originalFailure.getCauses().stream()
            .map(this::translateFailure)
            .collect(Collectors.toList());
        // The values are compared by reference. The causes are compared with List.equals, which
        // checks them element by element.
        if (translatedActual == originalFailure.getActualValue()
            && translatedExpected == originalFailure.getExpectedValue()
            && translatedCauses.equals(originalFailure.getCauses())) {
            return originalFailure;
        }

        // The throwable and trimmed stack trace are carried over unchanged. Only the assertion
        // values and causes are replaced.
        return FailureDetails.create(
            originalFailure.getThrowable(),
            originalFailure.getTrimmedStackTrace(),
            translatedExpected,
            translatedActual,
            translatedCauses
        );
    }

    @Nullable
    private AssertionValue translateValue(@Nullable AssertionValue originalValue) {
        // Only file-comparison failures carry a path. Null and every other kind of value pass
        // through as the same instance.
        if (originalValue == null || !originalValue.isFileComparisonFailure()) {
            return originalValue;
        }

        String path = Objects.requireNonNull(originalValue.getFileValue()).getPath();
        // When the workspace yields no mapping (an empty Optional), the original value is
        // returned, which keeps the identity checks above true.
        return workspace.translatePath(path)
            .map(originalValue::copyWithTranslatedPath)
            .orElse(originalValue);
    }
}
