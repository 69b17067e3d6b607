package com.torronix.develocity.testdistribution.worker.obfuscated.messages;

import com.torronix.nullability.Nullable;

/**
 * A stack trace cut down for display, in two ways.
 */
public interface TrimmedStackTraceValue {
  Class<? extends TrimmedStackTraceValue> TYPE = TrimmedStackTrace.class;

  @Nullable
  String getNormalTrimmedValue();

  @Nullable
  String getSmartTrimmedValue();
}
