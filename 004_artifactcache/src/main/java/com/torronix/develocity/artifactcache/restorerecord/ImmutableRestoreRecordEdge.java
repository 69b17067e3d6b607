package com.torronix.develocity.artifactcache.restorerecord;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.immutables.value.Generated;

/**
 * Immutable implementation of {@link RestoreRecordEdge_1}.
 */
@Generated(from = "RestoreRecordEdge_1", generator = "Immutables")
@SuppressFBWarnings
@JsonIgnoreProperties(
    ignoreUnknown = true
)
public final class ImmutableRestoreRecordEdge implements RestoreRecordEdge_1 {
  private final String url;
  private final String locationName;

  private ImmutableRestoreRecordEdge() {
    this.url = null;
    this.locationName = null;
  }

  private ImmutableRestoreRecordEdge(String url, String locationName) {
    this.url = Objects.requireNonNull(url, "url");
    this.locationName = Objects.requireNonNull(locationName, "locationName");
  }

  private ImmutableRestoreRecordEdge(ImmutableRestoreRecordEdge.Builder builder) {
    this.url = builder.url;
    this.locationName = builder.locationName;
  }

  /**
   * @return The value of the {@code url} attribute
   */
  @Override
  @JsonProperty(
      value = "url",
      required = true
  )
  public String getUrl() {
    return url;
  }

  /**
   * @return The value of the {@code locationName} attribute
   */
  @Override
  @JsonProperty(
      value = "locationName",
      required = true
  )
  public String getLocationName() {
    return locationName;
  }

  /**
   * This instance is equal to all instances of {@code ImmutableRestoreRecordEdge} that have equal attribute values.
   * @return {@code true} if {@code this} is equal to {@code another} instance
   */
  @Override
  public boolean equals(Object another) {
    if (this == another) return true;
    return another instanceof ImmutableRestoreRecordEdge
        && equalTo((ImmutableRestoreRecordEdge) another);
  }

  private boolean equalTo(ImmutableRestoreRecordEdge another) {
    return url.equals(another.url)
        && locationName.equals(another.locationName);
  }

  /**
   * Computes a hash code from attributes: {@code url}, {@code locationName}.
   * @return hashCode value
   */
  @Override
  public int hashCode() {
    int h = 5381;
    h += (h << 5) + url.hashCode();
    h += (h << 5) + locationName.hashCode();
    return h;
  }

  /**
   * Prints the immutable value {@code RestoreRecordEdge_1} with attribute values.
   * @return A string representation of the value
   */
  @Override
  public String toString() {
    return "RestoreRecordEdge_1{"
        + "url=" + url
        + ", locationName=" + locationName
        + "}";
  }

  /**
   * Utility type used to correctly read immutable object from JSON representation.
   * @deprecated Do not use this type directly, it exists only for the <em>Jackson</em>-binding infrastructure
   */
  @Deprecated
  @JsonDeserialize
  @Generated(from = "RestoreRecordEdge_1", generator = "Immutables")
  static final class JsonRestoreRecordEdge implements RestoreRecordEdge_1 {
    @JsonIgnore String url;
    @JsonIgnore String locationName;

    @JsonProperty(
        value = "url",
        required = true
    )
    public void setUrl(String url) {
      this.url = url;
    }

    @JsonProperty(
        value = "locationName",
        required = true
    )
    public void setLocationName(String locationName) {
      this.locationName = locationName;
    }

    @Override
    public String getUrl() { throw new UnsupportedOperationException(); }

    @Override
    public String getLocationName() { throw new UnsupportedOperationException(); }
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
  static ImmutableRestoreRecordEdge fromJson(JsonRestoreRecordEdge json) {
    ImmutableRestoreRecordEdge.Builder builder = builder();
    if (json.url != null) {
      builder.url(json.url);
    }
    if (json.locationName != null) {
      builder.locationName(json.locationName);
    }
    return (ImmutableRestoreRecordEdge) builder.build();
  }

  /**
   * Construct a new immutable {@code RestoreRecordEdge_1} instance.
   * @param url The value for the {@code url} attribute
   * @param locationName The value for the {@code locationName} attribute
   * @return An immutable RestoreRecordEdge_1 instance
   */
  public static RestoreRecordEdge_1 of(String url, String locationName) {
    return new ImmutableRestoreRecordEdge(url, locationName);
  }

  /**
   * Creates a builder for {@link ImmutableRestoreRecordEdge ImmutableRestoreRecordEdge}.
   * @return A new ImmutableRestoreRecordEdge builder
   */
  public static ImmutableRestoreRecordEdge.Builder builder() {
    return new ImmutableRestoreRecordEdge.Builder();
  }

  /**
   * Builds instances of type {@link ImmutableRestoreRecordEdge ImmutableRestoreRecordEdge}.
   * Initialize attributes and then invoke the {@link #build()} method to create an
   * immutable instance.
   * <p><em>{@code Builder} is not thread-safe.</em>
   */
  @Generated(from = "RestoreRecordEdge_1", generator = "Immutables")
  public static final class Builder {
    private static final long INIT_BIT_URL = 0x1L;
    private static final long INIT_BIT_LOCATION_NAME = 0x2L;
    private long initBits = 0x3L;

    private String url;
    private String locationName;

    private Builder() {
    }

    /**
     * Fill a builder with attribute values from the provided {@code RestoreRecordEdge_1} instance.
     * Regular attribute values will be replaced with those from the given instance.
     * @param instance The instance from which to copy values
     * @return {@code this} builder for use in a chained invocation
     */
    public final Builder from(RestoreRecordEdge_1 instance) {
      Objects.requireNonNull(instance, "instance");
      url(instance.getUrl());
      locationName(instance.getLocationName());
      return this;
    }

    /**
     * Initializes the value for the {@link RestoreRecordEdge_1#getUrl() url} attribute.
     * @param url The value for url 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(
        value = "url",
        required = true
    )
    public final Builder url(String url) {
      this.url = Objects.requireNonNull(url, "url");
      initBits &= ~INIT_BIT_URL;
      return this;
    }

    /**
     * Initializes the value for the {@link RestoreRecordEdge_1#getLocationName() locationName} attribute.
     * @param locationName The value for locationName 
     * @return {@code this} builder for use in a chained invocation
     */
    @JsonProperty(
        value = "locationName",
        required = true
    )
    public final Builder locationName(String locationName) {
      this.locationName = Objects.requireNonNull(locationName, "locationName");
      initBits &= ~INIT_BIT_LOCATION_NAME;
      return this;
    }

    /**
     * Builds a new {@link ImmutableRestoreRecordEdge ImmutableRestoreRecordEdge}.
     * @return An immutable instance of RestoreRecordEdge_1
     * @throws java.lang.IllegalStateException if any required attributes are missing
     */
    public RestoreRecordEdge_1 build() {
      if (initBits != 0) {
        throw new IllegalStateException(formatRequiredAttributesMessage());
      }
      return new ImmutableRestoreRecordEdge(this);
    }

    private String formatRequiredAttributesMessage() {
      List<String> attributes = new ArrayList<>();
      if ((initBits & INIT_BIT_URL) != 0) attributes.add("url");
      if ((initBits & INIT_BIT_LOCATION_NAME) != 0) attributes.add("locationName");
      return "Cannot build RestoreRecordEdge_1, some of required attributes are not set " + attributes;
    }
  }
}
