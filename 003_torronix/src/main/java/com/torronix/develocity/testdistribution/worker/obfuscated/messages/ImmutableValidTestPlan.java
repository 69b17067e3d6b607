package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TestPlan.ValidTestPlan", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class ImmutableValidTestPlan implements TestPlan.ValidTestPlan {
  private final Set<TestId> testIds;
  private final Set<TestRequirement> testRequirements;
  private final Set<RetryTestSelector> retryTestSelectors;

  private ImmutableValidTestPlan() {
    testIds = null;
    testRequirements = null;
    retryTestSelectors = null;
  }

  private ImmutableValidTestPlan(Iterable<? extends TestId> testIds,
      Iterable<? extends TestRequirement> testRequirements,
      Iterable<? extends RetryTestSelector> retryTestSelectors) {
    this.testIds = createUnmodifiableSet(createSafeList(testIds, true, false));
    this.testRequirements = createUnmodifiableSet(createSafeList(testRequirements, true, false));
    this.retryTestSelectors = createUnmodifiableSet(createSafeList(retryTestSelectors, true, false));
  }

  @Override
  public Set<TestId> getTestIds() {
    return testIds;
  }

  @Override
  public Set<TestRequirement> getTestRequirements() {
    return testRequirements;
  }

  @Override
  public Set<RetryTestSelector> getRetryTestSelectors() {
    return retryTestSelectors;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof ImmutableValidTestPlan && equalsByValue((ImmutableValidTestPlan) another);
  }

  private boolean equalsByValue(ImmutableValidTestPlan another) {
    return testIds.equals(another.testIds) && testRequirements.equals(another.testRequirements)
        && retryTestSelectors.equals(another.retryTestSelectors);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    int h1 = h + ((h << 5) + testIds.hashCode());
    int h2 = h1 + ((h1 << 5) + testRequirements.hashCode());
    return h2 + ((h2 << 5) + retryTestSelectors.hashCode());
  }

  @Override
  public String toString() {
    return "ValidTestPlan{testIds=" + testIds + ", testRequirements=" + testRequirements + ", retryTestSelectors="
        + retryTestSelectors + "}";
  }

  public static TestPlan.ValidTestPlan of(Set<TestId> testIds, Set<TestRequirement> testRequirements,
      Set<RetryTestSelector> retryTestSelectors) {
    return of((Iterable) testIds, (Iterable) testRequirements, (Iterable) retryTestSelectors);
  }

  public static TestPlan.ValidTestPlan of(Iterable<? extends TestId> testIds,
      Iterable<? extends TestRequirement> testRequirements,
      Iterable<? extends RetryTestSelector> retryTestSelectors) {
    return new ImmutableValidTestPlan(testIds, testRequirements, retryTestSelectors);
  }

  // Copies the elements into a list, optionally rejecting or skipping nulls.
  private static <T> List<T> createSafeList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    ArrayList list;
    if (iterable instanceof Collection) {
      int size = ((Collection) iterable).size();
      if (size == 0) {
        return Collections.emptyList();
      }
      list = new ArrayList<>(size);
    } else {
      list = new ArrayList<>();
    }
    for (Object o : iterable) {
      if (skipNulls && o == null) {
        continue;
      }
      if (checkNulls) {
        Objects.requireNonNull(o, "element");
      }
      list.add(o);
    }
    return list;
  }

  private static <T> Set<T> createUnmodifiableSet(List<? extends T> list) {
    switch (list.size()) {
      case 0:
        return Collections.emptySet();
      case 1:
        return Collections.singleton(list.get(0));
      default:
        {
          Set set = new LinkedHashSet<>(list.size() * 4 / 3 + 1);
          set.addAll(list);
          return Collections.unmodifiableSet(set);
        }
    }
  }
}
