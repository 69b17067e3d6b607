/*
 * Runs each store task in list order and joins what they exported: their artifacts, their images
 * and their builder images. Results keep the task order, and within a task its own order.
 */
package com.torronix.develocity.artifactcache.obfuscated.docker2;

import com.torronix.develocity.artifactcache.obfuscated.content.ArtifactElement;
import com.torronix.develocity.artifactcache.obfuscated.content.ExportResult;
import com.torronix.develocity.artifactcache.obfuscated.docker.LoadedImage;

import java.util.ArrayList;
import java.util.List;

/** Runs several store tasks in order and joins what they found. */
public final class ListStoreTasks implements StoreTasks {

    private final List<StoreTasks> tasks;

    public ListStoreTasks(List<StoreTasks> tasks) {
        // The tasks are copied once, so the list the caller passed can change later without
        // affecting this object.
        this.tasks = List.copyOf(tasks);
    }

    @Override
    public ExportResult export() {
        List<ArtifactElement> artifacts = new ArrayList<>();
        List<LoadedImage> images = new ArrayList<>();
        List<LoadedImage> builderImages = new ArrayList<>();
        for (StoreTasks task : tasks) {
            ExportResult result = task.export();
            artifacts.addAll(result.artifacts());
            images.addAll(result.images());
            builderImages.addAll(result.builderImages());
        }
        // All three lists come back unmodifiable; duplicates found by two tasks are kept.
        return new ExportResult(List.copyOf(artifacts), List.copyOf(images), List.copyOf(builderImages));
    }
}
