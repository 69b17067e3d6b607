/*
 * A sealed choice between having no image rows and having a fixed list of LoadedImage rows, made
 * through its two factories.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker;

import java.util.List;

public sealed interface RowSource {

  static RowSource empty() {
    return new Empty();
  }

  static RowSource ofRows(List<LoadedImage> rows) {
    return new Rows(rows);
  }

  record Empty() implements RowSource {}

  record Rows(List<LoadedImage> rows) implements RowSource {
    public Rows {
      // The copy keeps later changes to the caller's list out of the record; List.copyOf also
      // rejects a null list or element.
      rows = List.copyOf(rows);
    }
  }

}
