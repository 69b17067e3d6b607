package com.torronix.develocity.artifactcache.obfuscated.docker;

import com.torronix.develocity.artifactcache.obfuscated.logging.ConsoleLogger;

import java.time.Duration;
import java.util.Map;
import java.util.function.LongSupplier;

/** A single deadline against a monotonic clock. */
public final class TimeBudget {

  private final LongSupplier nanoTime;
  private final Duration total;
  private final long deadlineNanos;

  /** Deadline of {@code total} from now, against the given monotonic clock. */
  public TimeBudget(Duration total, LongSupplier nanoTime) {
    // toSeconds truncates, so 24h plus a fraction of a second passes. A zero budget is expired
    // from the start.
    if (total.isNegative() || total.toSeconds() > MAX_SECONDS) {
      throw new IllegalArgumentException(
          "A Docker time budget must be between 0 and " + MAX_SECONDS + "s, was " + total);
    }
    this.nanoTime = nanoTime;
    this.total = total;
    // Later compared by subtraction, so only differences between nanoTime readings matter, never
    // their absolute value.
    this.deadlineNanos = nanoTime.getAsLong() + total.toNanos();
  }

  /** The whole budget in seconds. */
  public long totalSeconds() {
    return total.toSeconds();
  }

  /** A budget against the real clock. */
  public static TimeBudget of(Duration total) {
    return new TimeBudget(total, System::nanoTime);
  }

  /** Upper bound for a budget and for a timeout taken from the environment: 24h. */
  private static final long MAX_SECONDS = Duration.ofHours(24).toSeconds();

  /**
   * A timeout in whole seconds from {@code variable}, between 1s and 24h. Anything else is logged
   * and {@code fallback} is used.
   */
  public static Duration timeoutFromEnv(
      Map<String, String> env,
      String variable,
      Duration fallback,
      ConsoleLogger consoleLogger) {
    String raw = env.get(variable);
    if (raw == null) {
      return fallback;
    }
    try {
      // Whitespace is stripped, e.g. " 30 " gives 30s; an empty or blank value fails parsing and
      // is warned about.
      long seconds = Long.parseLong(raw.strip());
      if (seconds > 0 && seconds <= MAX_SECONDS) {
        return Duration.ofSeconds(seconds);
      }
    } catch (NumberFormatException ignored) {
      // reported below, same as an out-of-range value
    }
    consoleLogger.warn(
        "Ignoring %s=%s, expected a number of seconds between 1 and %d; using %ds",
        variable, raw, MAX_SECONDS, fallback.toSeconds());
    return fallback;
  }

  /** Whole seconds left, rounded up; 0 once the budget is spent. */
  public long remainingSeconds() {
    long remainingNanos = deadlineNanos - nanoTime.getAsLong();
    if (remainingNanos <= 0) {
      return 0L;
    }
    // Rounds up: 1ns left gives 1, 1.5s gives 2, so any non-zero answer means time remains.
    return (remainingNanos + 999_999_999L) / 1_000_000_000L;
  }

  public boolean isExpired() {
    return remainingSeconds() == 0L;
  }
}
