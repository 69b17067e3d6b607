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

/**
 * Discovered test plans and the tests that must run.
 */
@ParametersAreNonnullByDefault
@Generated(from = "TestsDiscoveredMessage", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class TestsDiscoveredMessage implements TestsDiscoveredMessageValue {
  private final TestPlans testPlans;
  private final Set<TestId> mustRunTests;

  private TestsDiscoveredMessage() {
    testPlans = null;
    mustRunTests = null;
  }

  private TestsDiscoveredMessage(TestPlans testPlans, Iterable<? extends TestId> mustRunTests) {
    this.testPlans = Objects.requireNonNull(testPlans, "testPlans");
    this.mustRunTests = createUnmodifiableSet(createSafeList(mustRunTests, true, false));
  }

  @Override
  public TestPlans getTestPlans() {
    return testPlans;
  }

  @Override
  public Set<TestId> getMustRunTests() {
    return mustRunTests;
  }

  @Override
  public boolean equals(@Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof TestsDiscoveredMessage && equalsByValue((TestsDiscoveredMessage) another);
  }

  private boolean equalsByValue(TestsDiscoveredMessage another) {
    return testPlans.equals(another.testPlans) && mustRunTests.equals(another.mustRunTests);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    int h1 = h + ((h << 5) + testPlans.hashCode());
    return h1 + ((h1 << 5) + mustRunTests.hashCode());
  }

  @Override
  public String toString() {
    return "TestsDiscoveredMessage{testPlans=" + testPlans + ", mustRunTests=" + mustRunTests + "}";
  }

  public static TestsDiscoveredMessageValue of(TestPlans testPlans, Set<TestId> mustRunTests) {
    return of(testPlans, (Iterable) mustRunTests);
  }

  public static TestsDiscoveredMessageValue of(TestPlans testPlans, Iterable<? extends TestId> mustRunTests) {
    return new TestsDiscoveredMessage(testPlans, mustRunTests);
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
