package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "TrimmedStackTrace", generator = "Immutables")
@SuppressFBWarnings
@Immutable
final class TrimmedStackTrace implements TrimmedStackTraceValue {
  @Nullable
  private final String normalTrimmedValue;
  @Nullable
  private final String smartTrimmedValue;

  private TrimmedStackTrace() {
    normalTrimmedValue = null;
    smartTrimmedValue = null;
  }

  private TrimmedStackTrace(@Nullable String normalTrimmedValue, @Nullable String smartTrimmedValue) {
    this.normalTrimmedValue = normalTrimmedValue;
    this.smartTrimmedValue = smartTrimmedValue;
  }

  @Override
  @Nullable
  public String getNormalTrimmedValue() {
    return normalTrimmedValue;
  }

  @Override
  @Nullable
  public String getSmartTrimmedValue() {
    return smartTrimmedValue;
  }

  @Override
  public boolean equals(@javax.annotation.Nullable Object another) {
    if (this == another) {
      return true;
    }
    return another instanceof TrimmedStackTrace && equalsByValue((TrimmedStackTrace) another);
  }

  private boolean equalsByValue(TrimmedStackTrace another) {
    return Objects.equals(normalTrimmedValue, another.normalTrimmedValue)
        && Objects.equals(smartTrimmedValue, another.smartTrimmedValue);
  }

  @Override
  public int hashCode() {
    int h = 5381;
    int h1 = h + ((h << 5) + Objects.hashCode(normalTrimmedValue));
    return h1 + ((h1 << 5) + Objects.hashCode(smartTrimmedValue));
  }

  @Override
  public String toString() {
    return "TrimmedStackTrace{normalTrimmedValue=" + normalTrimmedValue + ", smartTrimmedValue=" + smartTrimmedValue
        + "}";
  }

  public static TrimmedStackTraceValue of(@Nullable String normalTrimmedValue, @Nullable String smartTrimmedValue) {
    return new TrimmedStackTrace(normalTrimmedValue, smartTrimmedValue);
  }
}
