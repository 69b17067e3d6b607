package com.torronix.scan.eventmodel;

/**
 * The same marker as {@link EventModel}, under the short name most sbt events implement.
 */
public interface a extends EventModel {
}
