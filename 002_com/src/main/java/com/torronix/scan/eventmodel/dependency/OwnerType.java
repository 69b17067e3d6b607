/*
 * The kinds of owner a DownloadOwnerRef can point to: project or plugin.
 */
package com.torronix.scan.eventmodel.dependency;

public enum OwnerType {
    PROJECT, PLUGIN
}
