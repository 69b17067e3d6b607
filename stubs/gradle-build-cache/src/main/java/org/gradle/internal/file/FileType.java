// Stand-in written for this project (no registry serves this library): what a path holds.
package org.gradle.internal.file;

public enum FileType {
    RegularFile, Directory, Missing
}
