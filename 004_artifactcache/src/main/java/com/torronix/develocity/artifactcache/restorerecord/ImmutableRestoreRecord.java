package com.torronix.develocity.artifactcache.restorerecord;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link RestoreRecord_1}.
 */
@Generated(from = "RestoreRecord_1", generator = "Immutables")
@SuppressFBWarnings
@JsonIgnoreProperties(
    ignoreUnknown = true
)
public final class ImmutableRestoreRecord implements RestoreRecord_1 {
  private final RestoreRecordEdge_1 edge;
  private final String timestamp;
  private final List<Long> entries;

  private ImmutableRestoreRecord() {
    this.edge = null;
    this.timestamp = null;
    this.entries = null;
  }

  private ImmutableRestoreRecord(RestoreRecordEdge_1 edge, String timestamp, Iterable<Long> entries) {
    this.edge = Objects.requireNonNull(edge, "edge");
    this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
    this.entries = createUnmodifiableList(false, createList(entries, true, false));
  }

  private ImmutableRestoreRecord(ImmutableRestoreRecord.Builder builder) {
    this.edge = builder.edge;
    this.timestamp = builder.timestamp;
    this.entries = createUnmodifiableList(true, builder.entries);
  }

  /**
   * @return The value of the {@code edge} attribute
   */
  @Override
  @JsonProperty(
      value = "edge",
      required = true
  )
  public RestoreRecordEdge_1 getEdge() {
    return edge;
  }

  /**
   * @return The value of the {@code timestamp} attribute
   */
  @Override
  @JsonProperty(
      value = "timestamp",
      required = true
  )
  public String getTimestamp() {
    return timestamp;
  }

  /**
   * @return The value of the {@code entries} attribute
   */
  @Override
  @JsonProperty("entries")
  @JsonInclude(
      value = JsonInclude.Include.NON_EMPTY
  )
  public List<Long> getEntries() {
    return entries;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableRestoreRecord} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableRestoreRecord
        && equalTo((ImmutableRestoreRecord) another);
  }

  private boolean equalTo(ImmutableRestoreRecord another) {
    return edge.equals(another.edge)
        && timestamp.equals(another.timestamp)
        && entries.equals(another.entries);
  }

  /**
   * Computes a hash code from attributes: {@code edge}, {@code timestamp}, {@code entries}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + edge.hashCode();
    h += (h << 5) + timestamp.hashCode();
    h += (h << 5) + entries.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code RestoreRecord_1} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "RestoreRecord_1{"
        + "edge=" + edge
        + ", timestamp=" + timestamp
        + ", entries=" + entries
        + "}";
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "RestoreRecord_1", generator = "Immutables")
  static final class JsonRestoreRecord implements RestoreRecord_1 {
    @JsonIgnore RestoreRecordEdge_1 edge;
    @JsonIgnore String timestamp;
    @JsonIgnore List<Long> entries = Collections.emptyList();

    @JsonProperty(
        value = "edge",
        required = true
    )
    public void setEdge(RestoreRecordEdge_1 edge) {
      this.edge = edge;
    }

    @JsonProperty(
        value = "timestamp",
        required = true
    )
    public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
    }

    @JsonProperty("entries")
    @JsonInclude(
        value = JsonInclude.Include.NON_EMPTY
    )
    public void setEntries(List<Long> entries) {
      this.entries = entries;
    }

    @Override
    public RestoreRecordEdge_1 getEdge() { throw new UnsupportedOperationException(); }

    @Override
    public String getTimestamp() { throw new UnsupportedOperationException(); }

    @Override
    public List<Long> getEntries() { throw new UnsupportedOperationException(); }
  }

  /**
   * @param json A JSON-bindable data structure
   * @return An immutable value type
   * @deprecated Do not use this method directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonCreator(
      mode = JsonCreator.Mode.DELEGATING
  )
  static ImmutableRestoreRecord fromJson(JsonRestoreRecord json) {
    ImmutableRestoreRecord.Builder builder = builder();
    if (json.edge != null) {
      builder.edge(json.edge);
    }
    if (json.timestamp != null) {
      builder.timestamp(json.timestamp);
    }
    if (json.entries != null) {
      builder.addAllEntries(json.entries);
    }
    return (ImmutableRestoreRecord) builder.build();
  }

  /**
   * Construct a new immutable {@code RestoreRecord_1} instance.
   * @param edge The value for the {@code edge} attribute
   * @param timestamp The value for the {@code timestamp} attribute
   * @param entries The value for the {@code entries} attribute
   * @return An immutable RestoreRecord_1 instance
   */
  public static RestoreRecord_1 of(RestoreRecordEdge_1 edge, String timestamp, List<Long> entries) {
    return of(edge, timestamp, (Iterable<Long>) entries);
  }

  /**
   * Construct a new immutable {@code RestoreRecord_1} instance.
   * @param edge The value for the {@code edge} attribute
   * @param timestamp The value for the {@code timestamp} attribute
   * @param entries The value for the {@code entries} attribute
   * @return An immutable RestoreRecord_1 instance
   */
  public static RestoreRecord_1 of(RestoreRecordEdge_1 edge, String timestamp, Iterable<Long> entries) {
    return new ImmutableRestoreRecord(edge, timestamp, entries);
  }

  /**
   * Creates a builder for {@link ImmutableRestoreRecord ImmutableRestoreRecord}.
   * @return A new ImmutableRestoreRecord builder
   */
  public static ImmutableRestoreRecord.Builder builder() {
    return new ImmutableRestoreRecord.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableRestoreRecord ImmutableRestoreRecord}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe.</em>
   */
  @Generated(from = "RestoreRecord_1", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_EDGE = 0x1L;
    private static final long INIT_BIT_TIMESTAMP = 0x2L;
    private long initBits = 0x3L;

    private RestoreRecordEdge_1 edge;
    private String timestamp;
    private List<Long> entries = new ArrayList<Long>();

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code RestoreRecord_1} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * Collection elements and entries will be added, not replaced.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(RestoreRecord_1 instance) {
      Objects.requireNonNull(instance, "instance");
      edge(instance.getEdge());
      timestamp(instance.getTimestamp());
      addAllEntries(instance.getEntries());
      return this;
    }

    /**
     * Initializes the value for the {@link RestoreRecord_1#getEdge() edge} attribute.
     * @param edge The value for edge 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(
        value = "edge",
        required = true
    )
    public final Builder edge(RestoreRecordEdge_1 edge) {
      this.edge = Objects.requireNonNull(edge, "edge");
      initBits &= ~INIT_BIT_EDGE;
      return this;
    }

    /**
     * Initializes the value for the {@link RestoreRecord_1#getTimestamp() timestamp} attribute.
     * @param timestamp The value for timestamp 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(
        value = "timestamp",
        required = true
    )
    public final Builder timestamp(String timestamp) {
      this.timestamp = Objects.requireNonNull(timestamp, "timestamp");
      initBits &= ~INIT_BIT_TIMESTAMP;
      return this;
    }

    /**
     * Adds one element to {@link RestoreRecord_1#getEntries() entries} list.
     * @param element A entries element
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addEntries(long element) {
      this.entries.add(element);
      return this;
    }

    /**
     * Adds elements to {@link RestoreRecord_1#getEntries() entries} list.
     * @param elements An array of entries elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addEntries(long... elements) {
      for (long element : elements) {
        this.entries.add(element);
      }
      return this;
    }


    /**
     * Sets or replaces all elements for {@link RestoreRecord_1#getEntries() entries} list.
     * @param elements An iterable of entries elements
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty("entries")
    @JsonInclude(
        value = JsonInclude.Include.NON_EMPTY
    )
    public final Builder entries(Iterable<Long> elements) {
      this.entries.clear();
      return addAllEntries(elements);
    }

    /**
     * Adds elements to {@link RestoreRecord_1#getEntries() entries} list.
     * @param elements An iterable of entries elements
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder addAllEntries(Iterable<Long> elements) {
      for (Long element : elements) {
        this.entries.add(Objects.requireNonNull(element, "entries element"));
      }
      return this;
    }

    /**
     * Builds a new {@link ImmutableRestoreRecord ImmutableRestoreRecord}.
     * @return An immutable instance of RestoreRecord_1
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public RestoreRecord_1 build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableRestoreRecord(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_EDGE) != 0) attributes.add("edge");
      if ((initBits & INIT_BIT_TIMESTAMP) != 0) attributes.add("timestamp");
      return "Cannot build RestoreRecord_1, some of required attributes are not set " + attributes;
    }
  }

  private static <T> List<T> createUnmodifiableList(boolean clone, List<? extends T> list) {
    switch(list.size()) {
    case 0: return Collections.emptyList();
    case 1: return Collections.singletonList(list.get(0));
    default:
      if (clone) {
        return Collections.unmodifiableList(new ArrayList<>(list));
      } else {
        if (list instanceof ArrayList<?>) {
          ((ArrayList<?>) list).trimToSize();
        }
        return Collections.unmodifiableList(list);
      }
    }
  }

  private static <T> List<T> createList(Iterable<? extends T> iterable, boolean checkNulls, boolean skipNulls) {
    ArrayList<T> list;
    if (iterable instanceof Collection<?>) {
      int size = ((Collection<?>) iterable).size();
      if (size == 0) return Collections.emptyList();
      list = new ArrayList<T>(size);
    } else {
      list = new ArrayList<T>();
    }
    for (T element : iterable) {
      if (skipNulls && element == null) continue;
      if (checkNulls) Objects.requireNonNull(element, "element");
      list.add(element);
    }
    return list;
  }
}
