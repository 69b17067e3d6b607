package com.torronix.scan.eventmodel;

/**
 * The build scan event marker under the name the Maven-era events implement.
 */
public interface Event extends EventModel {
}
