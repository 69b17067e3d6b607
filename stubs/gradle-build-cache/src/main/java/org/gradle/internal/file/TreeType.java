// Stand-in written for this project (no registry serves this library): the declared kind of a cached output tree.
package org.gradle.internal.file;

public enum TreeType {
    FILE, DIRECTORY
}
