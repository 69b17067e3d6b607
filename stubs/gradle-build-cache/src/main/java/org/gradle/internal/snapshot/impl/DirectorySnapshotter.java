// Stand-in written for this project (no registry serves this library): walks a directory and hashes every file in it.
package org.gradle.internal.snapshot.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.common.collect.Interner;
import org.gradle.internal.file.FileMetadata;
import org.gradle.internal.file.FileType;
import org.gradle.internal.file.nio.NioFileMetadataAccessor;
import org.gradle.internal.hash.DefaultFileHasher;
import org.gradle.internal.hash.DefaultStreamHasher;
import org.gradle.internal.hash.HashCode;
import org.gradle.internal.snapshot.DirectorySnapshot;
import org.gradle.internal.snapshot.FileSystemLocationSnapshot;
import org.gradle.internal.snapshot.MissingFileSnapshot;
import org.gradle.internal.snapshot.RegularFileSnapshot;

public class DirectorySnapshotter {
    private final DefaultFileHasher hasher;
    private final Interner<String> interner;
    private final Collection<String> defaultExcludes;
    private final DirectorySnapshotterStatistics.Collector statistics;
    private final NioFileMetadataAccessor metadataAccessor = new NioFileMetadataAccessor();

    /** Files and directories whose name is in defaultExcludes are left out of every snapshot. */
    public DirectorySnapshotter(DefaultFileHasher hasher, Interner<String> interner, Collection<String> defaultExcludes, DirectorySnapshotterStatistics.Collector statistics) {
        this.hasher = hasher;
        this.interner = interner;
        this.defaultExcludes = defaultExcludes;
        this.statistics = statistics;
    }

    /**
     * Snapshots the directory. Paths found in previouslyKnownSnapshots are taken from there instead of being read again.
     * With a filter (null for none), paths it rejects are left out, and when that leaves something out, the unfiltered
     * snapshot goes to unfilteredSnapshotConsumer.
     */
    public FileSystemLocationSnapshot snapshot(String absolutePath, Predicate<String> filter, Map<String, FileSystemLocationSnapshot> previouslyKnownSnapshots, Consumer<FileSystemLocationSnapshot> unfilteredSnapshotConsumer) {
        FileSystemLocationSnapshot unfiltered = visit(new File(absolutePath), previouslyKnownSnapshots);
        if (filter == null) {
            return unfiltered;
        }
        FileSystemLocationSnapshot filtered = filter(unfiltered, filter);
        if (filtered != unfiltered) {
            unfilteredSnapshotConsumer.accept(unfiltered);
        }
        return filtered;
    }

    private FileSystemLocationSnapshot visit(File file, Map<String, FileSystemLocationSnapshot> known) {
        String path = interner.intern(file.getAbsolutePath());
        FileSystemLocationSnapshot previous = known.get(path);
        if (previous != null) {
            return previous;
        }
        FileMetadata metadata = metadataAccessor.stat(file);
        if (metadata.getType() == FileType.Missing) {
            return new MissingFileSnapshot(path, metadata.getAccessType());
        }
        String name = interner.intern(file.getName());
        if (metadata.getType() == FileType.RegularFile) {
            statistics.visitedFile();
            return new RegularFileSnapshot(path, name, hasher.hash(file), metadata);
        }
        statistics.visitedDirectory();
        List<FileSystemLocationSnapshot> children = new ArrayList<>();
        try (Stream<Path> entries = Files.list(file.toPath())) {
            // In this stub an entry is left out only when its name equals an exclude exactly;
            // Gradle's snapshotter also treats the wildcard patterns among its default excludes as
            // patterns, so names such as editor backup files that only a pattern matches stay in
            // here.
            entries.map(Path::toFile)
                .filter(child -> !defaultExcludes.contains(child.getName()))
                .sorted()
                .forEach(child -> children.add(visit(child, known)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + file, e);
        }
        return new DirectorySnapshot(path, name, metadata.getAccessType(), directoryHash(children), children);
    }

    private static FileSystemLocationSnapshot filter(FileSystemLocationSnapshot snapshot, Predicate<String> filter) {
        if (!(snapshot instanceof DirectorySnapshot directory)) {
            return snapshot;
        }
        List<FileSystemLocationSnapshot> kept = new ArrayList<>();
        boolean changed = false;
        for (FileSystemLocationSnapshot child : directory.getChildren()) {
            FileSystemLocationSnapshot filtered = filter.test(child.getAbsolutePath()) ? filter(child, filter) : null;
            changed |= filtered != child;
            if (filtered != null) {
                kept.add(filtered);
            }
        }
        return changed
            ? new DirectorySnapshot(directory.getAbsolutePath(), directory.getName(), directory.getAccessType(), directoryHash(kept), kept)
            : directory;
    }

    private static HashCode directoryHash(List<FileSystemLocationSnapshot> children) {
        MessageDigest digest = DefaultStreamHasher.newDigest();
        for (FileSystemLocationSnapshot child : children) {
            digest.update(child.getName().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) child.getType().ordinal());
            if (child.getHash() != null) {
                digest.update(child.getHash().toByteArray());
            }
        }
        return HashCode.fromBytes(digest.digest());
    }
}
